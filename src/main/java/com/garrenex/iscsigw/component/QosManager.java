/*
 * Derives a volume's IOPS and throughput limits from its size, disk type and use type. getIops
 * scales size linearly and caps the result at a ceiling. getThroughput turns an IOPS figure into
 * throughput as iops times block size divided by 1024, also capped. The tac use type bypasses both
 * formulas with fixed values.
 */
package com.garrenex.iscsigw.component;

import com.garrenex.iscsigw.enums.IscsiUseType;

import org.springframework.stereotype.Component;

@Component
public class QosManager {
    private final int QOS_MAX_SSD_IOPS = 10000;
    private final int QOS_IOPS_SSD_INCREASE_RATE = 8;
    private final int QOS_DEFAULT_BLOCK_SIZE = 32;
    private final int QOS_MAX_SSD_THROUGHPUT = 310;
    private final int QOS_MAX_HDD_IOPS = 3000;
    private final int QOS_IOPS_HDD_INCREASE_RATE = 1;
    private final int QOS_DEFAULT_HDD_BLOCK_SIZE = 64;
    private final int QOS_MAX_HDD_THROUGHPUT = 185;

    /**
     * Any disc type other than "hdd" (matched case-insensitively) takes the SSD path. On SSD, size
     * 100 gives 800, and size 2000 gives 16000, which caps to 10000. On HDD, size 4000 caps to
     * 3000.
     */
    public int getIops(int size, String discType, String useType) {
        if (useType.equalsIgnoreCase(IscsiUseType.tac.name())) {
            return 15000;
        }
        if (discType.equalsIgnoreCase("hdd")) {
            if (QOS_IOPS_HDD_INCREASE_RATE * size < QOS_MAX_HDD_IOPS) {
                return QOS_IOPS_HDD_INCREASE_RATE * size;
            }
            return QOS_MAX_HDD_IOPS;
        }
        if (QOS_IOPS_SSD_INCREASE_RATE * size < QOS_MAX_SSD_IOPS) {
            return QOS_IOPS_SSD_INCREASE_RATE * size;
        }
        return QOS_MAX_SSD_IOPS;
    }

    /**
     * Integer division truncates the result. SSD at 800 IOPS gives 800*32/1024 = 25. HDD at 3000
     * IOPS gives 187, which caps to 185.
     */
    public int getThroughput(int iops, String discType, String useType) {
        if (useType.equalsIgnoreCase(IscsiUseType.tac.name())) {
            return 465;
        }
        if (discType.equalsIgnoreCase("hdd")) {
            if ((iops * QOS_DEFAULT_HDD_BLOCK_SIZE / 1024) < QOS_MAX_HDD_THROUGHPUT) {
                return iops * QOS_DEFAULT_HDD_BLOCK_SIZE / 1024;
            }
            return QOS_MAX_HDD_THROUGHPUT;
        }
        if ((iops * QOS_DEFAULT_BLOCK_SIZE / 1024) < QOS_MAX_SSD_THROUGHPUT) {
            return iops * QOS_DEFAULT_BLOCK_SIZE / 1024;
        }
        return QOS_MAX_SSD_THROUGHPUT;
    }
}
