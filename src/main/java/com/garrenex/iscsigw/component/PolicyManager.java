/*
 * Holds naming, status and job-timing constants, plus static helpers that turn request identifiers
 * into storage object names and size strings. Most name builders swap every hyphen for an
 * underscore and add a fixed prefix or suffix. For example, makeVserverName("ab-cd") gives
 * "kt_ab_cd". The helpers keep no state, and none of them check their input for null.
 */
package com.garrenex.iscsigw.component;

import org.springframework.stereotype.Component;

@Component
public class PolicyManager {
    public static final String RESERVED_IPADDRESS_FIRST = "250";
    public static final String RESERVED_IPADDRESS_SECOND = "251";
    public static final String INITIAL_VOLUME_TYPE = "NFS";
    public static final String VSERVER_NAME_PREFIX = "kt_";
    public static final long JOB_DELAY_5S = 5000;
    public static final long JOB_DELAY_10S = 10000;
    public static final int JOB_TRY_COUNT = 5;
    public static final String ROOT_VOLUME_NAME_POSTFIX = "_root";
    public static final String VOLUME_NAME_POSTFIX = "_volume";
    public static final String IPSPACE_NAME_PREFIX = "ipspace_";
    public static final String VOLUME_SIZE_UNIT = "GB";
    public static final String IGROUP_NAME_PREFIX = "kt_";
    public static final String QOS_POSTFIX = "_qos";
    public static final String ONTAP_JOB_STATUS_SUCCESS = "success";
    public static final String ONTAP_JOB_STATUS_FAILURE = "failure";
    public static final int LUN_ID_MAX = 4000;
    public static final String DELETE_N = "N";
    public static final String DELETE_Y = "Y";
    public static final String VOLUME_STATUS_CREATING = "creating";
    public static final String VOLUME_STATUS_AVAILABLE = "available";
    public static final String VOLUME_STATUS_ERROR = "error";

    /**
     * Requested volume size increased by 10%, truncated to a whole number (100 -> 110).
     */
    public static String getIscsiVolumeSize(String size) {
        // The product is a double and the cast truncates toward zero, so "15" becomes 16.5 and
        // then "16". Input that is not a whole number throws NumberFormatException.
        return Long.toString((long) (Long.parseLong(size) * 1.1));
    }

    /**
     * @return ROOT Volume의 이름
     */
    public static String makeRootVolumeName(String vServerName) {
        // No prefix is added here, so passing "kt_ab_cd" returns "kt_ab_cd_root".
        return vServerName.replace("-", "_") + ROOT_VOLUME_NAME_POSTFIX;
    }

    /**
     * @return 생성할 vserver 이름, uuid 값은 언더바 삽입
     */
    public static String makeVserverName(String vServerId) {
        return VSERVER_NAME_PREFIX + vServerId.replace("-", "_");
    }

    /**
     * @return 생성할 ipspace 이름, uuid 값은 언더바 삽입
     */
    public static String makeIpspaceName(String neutronSubnetId) {
        return IPSPACE_NAME_PREFIX + neutronSubnetId.replace("-", "_");
    }

    public static String makeIgroupName(String igroupName) {
        return IGROUP_NAME_PREFIX + igroupName.replace("-", "_");
    }

    public static String formVolumeSizeForOntap(String size) {
        // The unit is appended without validation, so "110" becomes "110GB".
        return size + VOLUME_SIZE_UNIT;
    }

    public static String makePolicyName(String volumeUuid) {
        // Unlike the other builders, hyphens in the id are kept as they are.
        return volumeUuid + QOS_POSTFIX;
    }
}
