// Stand-in for the outside Qualcomm VM upgrade library: the names of the upgrade's steps.
package com.qualcomm.qti.libraries.vmupgrade.codes;

public final class ResumePoints {

    private static final String[] LABELS = {"DATA_TRANSFER", "VALIDATION", "TRANSFER_COMPLETE",
            "IN_PROGRESS", "COMMIT"};

    private ResumePoints() {
    }

    public static String getLabel(int step) {
        return step >= 0 && step < LABELS.length ? LABELS[step] : "UNKNOWN";
    }
}
