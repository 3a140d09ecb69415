/*
 * Mutable holder for one operating system distribution, filled in by the release-file parsers
 * through setters that return the same object so calls can be chained. An instance counts as valid
 * once both the id and the type are set; version and branch stay optional, and toString prints
 * only the fields that are set.
 */
package org.lorlerix.utils.os.linux;

public class OSDistribution {

    // ------------------ Fields -------------------- //

    private String id;
    private String versionId;
    private String branch;

    private OSType type;

    // ------------------ Constructor -------------------- //

    public OSDistribution() {
    }

    // ------------------ Getters / Setters -------------------- //

    public String getId() {
        return id;
    }

    public OSDistribution setId(String id) {
        this.id = id;
        return this;
    }

    public String getVersionId() {
        return versionId;
    }

    public OSDistribution setVersionId(String versionId) {
        this.versionId = versionId;
        return this;
    }

    public String getBranch() {
        return branch;
    }

    public OSDistribution setBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public OSType getType() {
        return type;
    }

    public OSDistribution setType(OSType type) {
        this.type = type;
        return this;
    }

    /**
     * Version and branch may be null here, so a parse that yields only a version, or an id that
     * maps to no OSType, gives an invalid result.
     */
    public boolean isValid() {
        return id != null && type != null;
    }

    @Override
    public String toString() {
        // The type is never printed, and the branch line comes last without a trailing newline.
        StringBuilder osDistributionBuilder = new StringBuilder();
        osDistributionBuilder.append("OS distribution info:");
        osDistributionBuilder.append("\n");
        if (getId() != null) {
            osDistributionBuilder.append("Name/ID: ");
            osDistributionBuilder.append(getId());
            osDistributionBuilder.append("\n");
        }
        if (getVersionId() != null) {
            osDistributionBuilder.append("Version: ");
            osDistributionBuilder.append(getVersionId());
            osDistributionBuilder.append("\n");
        }
        if (getBranch() != null) {
            osDistributionBuilder.append("Branch: ");
            osDistributionBuilder.append(getBranch());
        }
        return osDistributionBuilder.toString();
    }
}
