-- Rows for runs against the stand-ins in stubs/: the stand-in ONTAP host (accounts as in
-- stubs/stub.properties) and the share types that QosManager knows.
insert into backend_info (backend_id, host_name, backend_ip, backend_protocol, cli_account_id, cli_password, api_account_id, api_password)
values (1, 'ontap-stub@ontap', '127.0.0.1', 'http', 'admin', 'stub-cli-secret', 'admin', 'stub-api-secret')
on conflict do nothing;
insert into disk_type_info (disk_type_id, front_disk_type, original_disk_type)
values (1, 'hdd', 'hdd'), (2, 'ssd', 'ssd')
on conflict do nothing;
