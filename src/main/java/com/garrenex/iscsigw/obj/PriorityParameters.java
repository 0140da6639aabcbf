/*
 * Mutable holder of ten string values, including a token, created through a nested fluent builder
 * that gathers values and hands them to the package-private constructor in one call. After
 * construction, each field can still be read or replaced through its getter and setter. Equality,
 * hashing and the string form all cover the same ten fields, so two instances are equal exactly
 * when every field matches, with nulls included. Because the setters change fields that hashCode
 * reads, an instance used as a hash key must not be modified while it is stored.
 */
package com.garrenex.iscsigw.obj;

public class PriorityParameters {
  /**
   * Fields have package access, so classes in the same package can read and write them without
   * going through the accessors.
   */
  String              projectId;
  String              volumeId;
  String              volumeOntapId;
  String              shareNetworkId;
  String              hostName;
  String              vServerName;
  String              tempShareId;
  String              volumeServerId;
  String              tierId;
  String              token;

  /**
   * Package-private, so code outside this package must go through builder(); every argument is
   * stored as given, null included, with no validation.
   */
  PriorityParameters(final String projectId, final String volumeId, final String volumeOntapId, final String shareNetworkId, final String hostName, final String vServerName, final String tempShareId, final String volumeServerId, final String tierId, final String token) {
    this.projectId = projectId;
    this.volumeId = volumeId;
    this.volumeOntapId = volumeOntapId;
    this.shareNetworkId = shareNetworkId;
    this.hostName = hostName;
    this.vServerName = vServerName;
    this.tempShareId = tempShareId;
    this.volumeServerId = volumeServerId;
    this.tierId = tierId;
    this.token = token;
  }

  /**
   * Returns a new builder on each call, so separate builds never share pending values.
   */
  public static PriorityParametersBuilder builder() {
    return new PriorityParametersBuilder();
  }

  /**
   * Getters return the stored reference; equals, hashCode and toString read fields through them
   * rather than directly.
   */
  public String getProjectId() {
    return this.projectId;
  }

  public String getVolumeId() {
    return this.volumeId;
  }

  public String getVolumeOntapId() {
    return this.volumeOntapId;
  }

  public String getShareNetworkId() {
    return this.shareNetworkId;
  }

  public String getHostName() {
    return this.hostName;
  }

  public String getVServerName() {
    return this.vServerName;
  }

  public String getTempShareId() {
    return this.tempShareId;
  }

  public String getVolumeServerId() {
    return this.volumeServerId;
  }

  public String getTierId() {
    return this.tierId;
  }

  public String getToken() {
    return this.token;
  }

  /**
   * Setters replace a value after construction with no checks, and any change also changes the
   * results of equals and hashCode.
   */
  public void setProjectId(final String projectId) {
    this.projectId = projectId;
  }

  public void setVolumeId(final String volumeId) {
    this.volumeId = volumeId;
  }

  public void setVolumeOntapId(final String volumeOntapId) {
    this.volumeOntapId = volumeOntapId;
  }

  public void setShareNetworkId(final String shareNetworkId) {
    this.shareNetworkId = shareNetworkId;
  }

  public void setHostName(final String hostName) {
    this.hostName = hostName;
  }

  public void setVServerName(final String vServerName) {
    this.vServerName = vServerName;
  }

  public void setTempShareId(final String tempShareId) {
    this.tempShareId = tempShareId;
  }

  public void setVolumeServerId(final String volumeServerId) {
    this.volumeServerId = volumeServerId;
  }

  public void setTierId(final String tierId) {
    this.tierId = tierId;
  }

  public void setToken(final String token) {
    this.token = token;
  }

  /**
   * Compares all ten fields in declaration order and returns false at the first mismatch.
   */
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof PriorityParameters)) return false;
    final PriorityParameters other = (PriorityParameters) o;
    // Asking the other object's canEqual lets a subclass that overrides it refuse equality with
    // plain instances, which keeps equals symmetric.
    if (!other.canEqual(this)) return false;
    final Object thisProjectId = this.getProjectId();
    final Object otherProjectId = other.getProjectId();
    // Null-safe comparison: two nulls count as equal, a null and a non-null do not, and otherwise
    // String.equals decides.
    if (thisProjectId == null ? otherProjectId != null : !thisProjectId.equals(otherProjectId))
      return false;
    final Object thisVolumeId = this.getVolumeId();
    final Object otherVolumeId = other.getVolumeId();
    if (thisVolumeId == null ? otherVolumeId != null : !thisVolumeId.equals(otherVolumeId))
      return false;
    final Object thisVolumeOntapId = this.getVolumeOntapId();
    final Object otherVolumeOntapId = other.getVolumeOntapId();
    if (thisVolumeOntapId == null ? otherVolumeOntapId != null : !thisVolumeOntapId.equals(otherVolumeOntapId))
      return false;
    final Object thisShareNetworkId = this.getShareNetworkId();
    final Object otherShareNetworkId = other.getShareNetworkId();
    if (thisShareNetworkId == null ? otherShareNetworkId != null : !thisShareNetworkId.equals(otherShareNetworkId))
      return false;
    final Object thisHostName = this.getHostName();
    final Object otherHostName = other.getHostName();
    if (thisHostName == null ? otherHostName != null : !thisHostName.equals(otherHostName)) return false;
    final Object thisVServerName = this.getVServerName();
    final Object otherVServerName = other.getVServerName();
    if (thisVServerName == null ? otherVServerName != null : !thisVServerName.equals(otherVServerName))
      return false;
    final Object thisTempShareId = this.getTempShareId();
    final Object otherTempShareId = other.getTempShareId();
    if (thisTempShareId == null ? otherTempShareId != null : !thisTempShareId.equals(otherTempShareId))
      return false;
    final Object thisVolumeServerId = this.getVolumeServerId();
    final Object otherVolumeServerId = other.getVolumeServerId();
    if (thisVolumeServerId == null ? otherVolumeServerId != null : !thisVolumeServerId.equals(otherVolumeServerId))
      return false;
    final Object thisTierId = this.getTierId();
    final Object otherTierId = other.getTierId();
    if (thisTierId == null ? otherTierId != null : !thisTierId.equals(otherTierId)) return false;
    final Object thisToken = this.getToken();
    final Object otherToken = other.getToken();
    if (thisToken == null ? otherToken != null : !thisToken.equals(otherToken)) return false;
    // Reached only when every one of the ten fields matched.
    return true;
  }

  /**
   * Accepts any PriorityParameters, subclasses included, unless a subclass overrides it.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof PriorityParameters;
  }

  /**
   * Folds each field into result by multiplying by 59 and adding the field's hash, or 43 for a
   * null, in the same order that equals checks them.
   */
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object projectIdValue = this.getProjectId();
    // With every field null: 1*59+43 = 102 after projectId, 102*59+43 = 6061 after volumeId and
    // 357642 after volumeOntapId; later steps exceed the int range and wrap around.
    result = result * PRIME + (projectIdValue == null ? 43 : projectIdValue.hashCode());
    final Object volumeIdValue = this.getVolumeId();
    result = result * PRIME + (volumeIdValue == null ? 43 : volumeIdValue.hashCode());
    final Object volumeOntapIdValue = this.getVolumeOntapId();
    result = result * PRIME + (volumeOntapIdValue == null ? 43 : volumeOntapIdValue.hashCode());
    final Object shareNetworkIdValue = this.getShareNetworkId();
    result = result * PRIME + (shareNetworkIdValue == null ? 43 : shareNetworkIdValue.hashCode());
    final Object hostNameValue = this.getHostName();
    result = result * PRIME + (hostNameValue == null ? 43 : hostNameValue.hashCode());
    final Object vServerNameValue = this.getVServerName();
    result = result * PRIME + (vServerNameValue == null ? 43 : vServerNameValue.hashCode());
    final Object tempShareIdValue = this.getTempShareId();
    result = result * PRIME + (tempShareIdValue == null ? 43 : tempShareIdValue.hashCode());
    final Object volumeServerIdValue = this.getVolumeServerId();
    result = result * PRIME + (volumeServerIdValue == null ? 43 : volumeServerIdValue.hashCode());
    final Object tierIdValue = this.getTierId();
    result = result * PRIME + (tierIdValue == null ? 43 : tierIdValue.hashCode());
    final Object tokenValue = this.getToken();
    result = result * PRIME + (tokenValue == null ? 43 : tokenValue.hashCode());
    return result;
  }

  /**
   * Prints every field by name in declaration order, token included, and writes nulls as null.
   */
  public String toString() {
    return "PriorityParameters(projectId=" + this.getProjectId() + ", volumeId=" + this.getVolumeId() + ", volumeOntapId=" + this.getVolumeOntapId() + ", shareNetworkId=" + this.getShareNetworkId() + ", hostName=" + this.getHostName() + ", vServerName=" + this.getVServerName() + ", tempShareId=" + this.getTempShareId() + ", volumeServerId=" + this.getVolumeServerId() + ", tierId=" + this.getTierId() + ", token=" + this.getToken() + ")";
  }

  /**
   * Collects values across chained calls; fields left unset reach the constructor as null.
   */
  public static class PriorityParametersBuilder {
    private String projectId;
    private String volumeId;
    private String volumeOntapId;
    private String shareNetworkId;
    private String hostName;
    private String vServerName;
    private String tempShareId;
    private String volumeServerId;
    private String tierId;
    private String token;

    /**
     * Package-private; code outside the package gets builders through
     * PriorityParameters.builder().
     */
    PriorityParametersBuilder() {
    }

    /**
     * Each of these methods stores its argument, overwriting an earlier call for the same field,
     * and returns this so calls can be chained.
     */
    public PriorityParametersBuilder projectId(final String projectId) {
      this.projectId = projectId;
      return this;
    }

    public PriorityParametersBuilder volumeId(final String volumeId) {
      this.volumeId = volumeId;
      return this;
    }

    public PriorityParametersBuilder volumeOntapId(final String volumeOntapId) {
      this.volumeOntapId = volumeOntapId;
      return this;
    }

    public PriorityParametersBuilder shareNetworkId(final String shareNetworkId) {
      this.shareNetworkId = shareNetworkId;
      return this;
    }

    public PriorityParametersBuilder hostName(final String hostName) {
      this.hostName = hostName;
      return this;
    }

    public PriorityParametersBuilder vServerName(final String vServerName) {
      this.vServerName = vServerName;
      return this;
    }

    public PriorityParametersBuilder tempShareId(final String tempShareId) {
      this.tempShareId = tempShareId;
      return this;
    }

    public PriorityParametersBuilder volumeServerId(final String volumeServerId) {
      this.volumeServerId = volumeServerId;
      return this;
    }

    public PriorityParametersBuilder tierId(final String tierId) {
      this.tierId = tierId;
      return this;
    }

    public PriorityParametersBuilder token(final String token) {
      this.token = token;
      return this;
    }

    /**
     * Passes the current values to a new instance; the builder keeps them, so calling build again
     * gives another equal but separate object.
     */
    public PriorityParameters build() {
      return new PriorityParameters(this.projectId, this.volumeId, this.volumeOntapId, this.shareNetworkId, this.hostName, this.vServerName, this.tempShareId, this.volumeServerId, this.tierId, this.token);
    }

    /**
     * Lists the pending builder values in the same order as the built object's toString.
     */
    public String toString() {
      return "PriorityParameters.PriorityParametersBuilder(projectId=" + this.projectId + ", volumeId=" + this.volumeId + ", volumeOntapId=" + this.volumeOntapId + ", shareNetworkId=" + this.shareNetworkId + ", hostName=" + this.hostName + ", vServerName=" + this.vServerName + ", tempShareId=" + this.tempShareId + ", volumeServerId=" + this.volumeServerId + ", tierId=" + this.tierId + ", token=" + this.token + ")";
    }
  }
}
