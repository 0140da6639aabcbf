/*
 * Serves password-authenticated SSH exec requests: each request's line is parsed into commands
 * that run in turn, under a lock on Stubs.class, against the shared Ontap model, and their outputs
 * are joined one per line. A "set -privilege advanced" earlier in the same line unlocks the volume
 * efficiency commands, and the objects a command needs are checked in order: the vserver first,
 * then the volume or the igroup.
 */
package stub;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the ONTAP CLI over SSH (not the real one): each exec channel runs its commands,
 * joined by ';', in turn against the Ontap stand-in and prints what the device would. A command
 * that fails prints a line starting with "Error:".
 */
class OntapCli {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    private static final Set<String> COMMANDS = Set.of("set", "y", "event log show", "vserver create", "vserver show",
            "network interface create", "vserver iscsi create", "volume create", "lun create", "lun igroup create",
            "lun igroup add", "lun igroup remove", "lun mapping create", "igroup delete", "volume show",
            "volume efficiency undo", "volume modify");

    private final Properties settings;
    private final Ontap ontap;

    OntapCli(Properties settings, Ontap ontap) {
        this.settings = settings;
        this.ontap = ontap;
    }

    void start(int port) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(Stubs.HOST);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> user.equals(settings.getProperty("ontap.cli.account"))
                && password.equals(settings.getProperty("ontap.cli.password")));
        server.setCommandFactory((channel, line) -> new Exec(line));
        server.start();
    }

    private class Exec implements Command {
        private final String line;
        private OutputStream out;
        private ExitCallback exit;

        Exec(String line) {
            this.line = line;
        }

        @Override
        public void start(ChannelSession channel, Environment environment) {
            new Thread(() -> {
                String output;
                synchronized (Stubs.class) {
                    output = run(line);
                }
                System.out.println("ssh " + line + "\n" + output.indent(2));
                try {
                    out.write(output.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // a device answers, then closes a little later
                    Thread.sleep(200);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                exit.onExit(0);
            }).start();
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    String run(String line) {
        StringBuilder output = new StringBuilder();
        boolean advanced = false;
        for (Map<String, String> command : parse(line)) {
            String name = command.getOrDefault("", "");
            if (name.equals("set")) {
                advanced = "advanced".equals(command.get("privilege"));
            }
            String result;
            try {
                result = !COMMANDS.contains(name) || (name.startsWith("volume efficiency") && !advanced)
                        ? error("\"" + name + "\" is not a recognized command")
                        : command.containsKey("?") ? error("invalid argument \"" + command.get("?") + "\"") : execute(name, command);
            } catch (RuntimeException e) {
                result = error("invalid argument: " + e);
            }
            output.append(result).append('\n');
        }
        return output.toString();
    }

    /**
     * Splits a line into commands at ';' and each command into its words (key "") and its -option
     * values, outside double quotes; an option takes one word, and the first word past that is kept
     * under "?".
     */
    static List<Map<String, String>> parse(String line) {
        List<Map<String, String>> commands = new ArrayList<>();
        Map<String, String> command = new LinkedHashMap<>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        boolean quoted = false;
        String option = "";
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ';';
            if (c == '"') {
                inQuotes = !inQuotes;
                quoted = true;
                continue;
            }
            if (inQuotes || (c != ' ' && c != ';')) {
                token.append(c);
                continue;
            }
            if (token.length() > 0 || quoted) {
                String text = token.toString();
                if (!quoted && text.length() > 1 && text.charAt(0) == '-' && Character.isLetter(text.charAt(1))) {
                    option = text.substring(1);
                    command.put(option, "");
                } else if (!option.isEmpty() && !command.get(option).isEmpty()) {
                    command.putIfAbsent("?", text);
                } else {
                    command.merge(option, text, (a, b) -> a.isEmpty() ? b : a + " " + b);
                }
                token.setLength(0);
                quoted = false;
            }
            if (c == ';') {
                if (!command.isEmpty()) {
                    commands.add(command);
                }
                command = new LinkedHashMap<>();
                option = "";
            }
        }
        return commands;
    }

    private String execute(String name, Map<String, String> o) {
        Ontap.Vserver vserver = ontap.vservers.get(o.get("vserver"));
        switch (name) {
            case "set":
                return "Warning: These advanced commands are potentially dangerous; use them only when directed to do so.\n"
                        + "Do you want to continue? {y|n}:";
            case "y":
                return "";
            case "event log show":
                // Both -time and -severity are required here: without either, the null leads to an
                // exception that is reported as an invalid argument, while the real command lists
                // events without them.
                return events(o.get("time").split("\\.\\."), o.get("severity"));
            case "vserver create": {
                String ipspace = o.getOrDefault("ipspace", "Default");
                if (vserver != null) {
                    return error("Vserver " + o.get("vserver") + " already exists.");
                }
                if (!ontap.ipspaceExists(ipspace)) {
                    return error("IPspace " + ipspace + " does not exist.");
                }
                ontap.createVserver(o.get("vserver"), ipspace, o.get("rootvolume"));
                return "[Job] Job succeeded: Vserver creation completed.";
            }
            default:
                break;
        }
        if (vserver == null) {
            return error("Vserver " + o.get("vserver") + " does not exist.");
        }
        Ontap.Volume volume = ontap.volume(vserver.name, o.get("volume"));
        Ontap.Igroup igroup = ontap.igroups.get(vserver.name + "/" + o.get("igroup"));
        switch (name) {
            case "vserver show":
                return String.join("\n", "Vserver: " + vserver.name, "Vserver Type: data", "Vserver UUID: " + vserver.uuid,
                        "Root Volume: " + vserver.rootVolume, "IPspace Name: " + vserver.ipspace);
            case "network interface create": {
                int node = List.of(Ontap.NODES).indexOf(o.get("home-node"));
                String address = o.get("address");
                if (ontap.ports.values().stream().noneMatch(p -> p.node() == node && p.name().equals(o.get("home-port"))
                        && p.ipspace().equals(vserver.ipspace))) {
                    return error("Port " + o.get("home-node") + ":" + o.get("home-port") + " is not in IPspace " + vserver.ipspace + ".");
                }
                if (vserver.lifs.containsKey(o.get("lif")) || ontap.vservers.values().stream()
                        .anyMatch(v -> v.ipspace.equals(vserver.ipspace) && v.lifs.containsValue(address))) {
                    return error("Duplicate LIF name or address " + address + ".");
                }
                vserver.lifs.put(o.get("lif"), address);
                return "";
            }
            case "vserver iscsi create":
                if (vserver.iscsi) {
                    return error("iSCSI service already exists for Vserver " + vserver.name + ".");
                }
                vserver.iscsi = true;
                return "";
            case "volume create":
                if (volume != null || !List.of(Ontap.AGGREGATES).contains(o.get("aggregate"))) {
                    return error("Volume " + o.get("volume") + " exists, or aggregate " + o.get("aggregate") + " does not.");
                }
                ontap.createVolume(vserver, o.get("volume"), o.get("aggregate"), gigabytes(o.get("size")));
                return "[Job] Job succeeded: Successful";
            case "lun create": {
                String path = o.get("path");
                String[] parts = path.split("/");
                Ontap.Volume holder = parts.length == 4 && parts[1].equals("vol") ? ontap.volume(vserver.name, parts[2]) : null;
                long size = gigabytes(o.get("size"));
                if (holder == null || ontap.luns.containsKey(vserver.name + path) || size > holder.sizeGb) {
                    return error("LUN " + path + " exists, or its volume does not, or is smaller than " + size + "GB.");
                }
                ontap.luns.put(vserver.name + path, new Ontap.Lun(path, holder, size, o.get("ostype")));
                return "Created a LUN of size " + size + "g";
            }
            case "lun igroup create":
                if (igroup != null) {
                    return error("Initiator group " + o.get("igroup") + " already exists.");
                }
                igroup = new Ontap.Igroup();
                igroup.name = o.get("igroup");
                igroup.vserver = vserver;
                igroup.ostype = o.get("ostype");
                ontap.igroups.put(vserver.name + "/" + igroup.name, igroup);
                return "";
            default:
                break;
        }
        if (name.startsWith("volume ") && volume == null) {
            return error("Volume " + o.get("volume") + " does not exist in Vserver " + vserver.name + ".");
        }
        if (!name.startsWith("volume ") && igroup == null) {
            return error("Initiator group " + o.get("igroup") + " does not exist.");
        }
        switch (name) {
            case "lun igroup add":
                if (!o.get("initiator").matches("iqn\\.\\d{4}-\\d{2}\\.[^ ]+|eui\\.\\p{XDigit}{16}")) {
                    return error("\"" + o.get("initiator") + "\" is not a valid iSCSI initiator name.");
                }
                return igroup.initiators.add(o.get("initiator")) ? ""
                        : error("Initiator " + o.get("initiator") + " is already in initiator group " + igroup.name + ".");
            case "lun igroup remove":
                return igroup.initiators.remove(o.get("initiator")) ? ""
                        : error("Initiator " + o.get("initiator") + " is not in initiator group " + igroup.name + ".");
            case "lun mapping create": {
                int lunId = Integer.parseInt(o.get("lun-id"));
                if (!ontap.luns.containsKey(vserver.name + o.get("path"))) {
                    return error("LUN " + o.get("path") + " does not exist.");
                }
                if (igroup.mappings.containsKey(o.get("path")) || igroup.mappings.containsValue(lunId)) {
                    return error("LUN " + o.get("path") + " or LUN ID " + lunId + " is already mapped in initiator group " + igroup.name + ".");
                }
                igroup.mappings.put(o.get("path"), lunId);
                return "";
            }
            case "igroup delete":
                if (!igroup.mappings.isEmpty() && !o.containsKey("force")) {
                    return error("Initiator group " + igroup.name + " is mapped to LUNs.");
                }
                ontap.igroups.remove(vserver.name + "/" + igroup.name);
                return "";
            case "volume show":
                return String.join("\n", "Vserver Name: " + vserver.name, "Volume Name: " + volume.name,
                        "Aggregate Name: " + volume.aggregate, "Node name: " + ontap.node(volume),
                        "Volume Size: " + volume.sizeGb + "GB", "Space Guarantee Style: " + volume.guarantee);
            case "volume modify":
                volume.guarantee = o.getOrDefault("space-guarantee", volume.guarantee);
                return "Volume modify successful on volume " + volume.name + " of Vserver " + vserver.name + ".";
            default:
                return undo(vserver, volume, o);
        }
    }

    /** volume efficiency undo: the compaction undo scan runs 3 seconds; the redirect scan ends at once. */
    private String undo(Ontap.Vserver vserver, Ontap.Volume volume, Map<String, String> o) {
        if (o.containsKey("data-compaction")) {
            long now = System.currentTimeMillis();
            if (volume.compactionUndoStartedAt != 0) {
                return now - volume.compactionUndoStartedAt < 3000 ? error("Uncompact scan is already in progress on volume " + volume.name + ".")
                        : error("Volume has no compacted blocks: " + volume.name + ".");
            }
            volume.compactionUndoStartedAt = now;
        } else {
            ontap.events.add(new Ontap.Event(LocalDateTime.now(), ontap.node(volume), "informational",
                    "Redirect scan on volume " + volume.name + "@vserver:" + vserver.uuid + " is complete"));
        }
        return "The efficiency undo operation for volume " + volume.name + " of Vserver " + vserver.name + " has started.";
    }

    private String events(String[] range, String severity) {
        LocalDateTime from = LocalDateTime.parse(range[0], TIME);
        LocalDateTime to = LocalDateTime.parse(range[1], TIME);
        String rows = ontap.events.stream()
                .filter(e -> !e.time().isBefore(from) && !e.time().isAfter(to) && e.severity().equalsIgnoreCase(severity))
                .map(e -> TIME.format(e.time()) + "  " + e.node() + "  " + e.severity().toUpperCase() + "  " + e.message())
                .collect(Collectors.joining("\n"));
        return rows.isEmpty() ? "There are no entries matching your query." : "Time                 Node           Severity       Event\n" + rows;
    }

    private static long gigabytes(String size) {
        // Only a plain number of gigabytes is accepted, with or without a g or gb suffix in any
        // case; other units the real CLI takes, such as t or m, end in a NumberFormatException
        // that is reported as an invalid argument.
        return Long.parseLong(size.toUpperCase().replaceAll("GB?$", ""));
    }

    private static String error(String message) {
        return "Error: " + message;
    }
}
