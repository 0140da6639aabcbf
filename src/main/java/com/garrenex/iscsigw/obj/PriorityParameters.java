package com.garrenex.iscsigw.obj;

/**
 * Plain mutable holder for the values a priority job needs; every field may be null and nothing is
 * validated.
 */
public class PriorityParameters {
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
   * Package-private, so code outside this package must go through builder().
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

  public static PriorityParametersBuilder builder() {
    return new PriorityParametersBuilder();
  }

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
   * Compares all ten fields, token included, so two parameter sets for the same volume differ if
   * their tokens differ.
   */
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof PriorityParameters)) return false;
    final PriorityParameters other = (PriorityParameters) o;
    // canEqual keeps equality symmetric when a subclass overrides it to refuse plain instances.
    if (!other.canEqual(this)) return false;
    final Object this$projectId = this.getProjectId();
    final Object other$projectId = other.getProjectId();
    if (this$projectId == null ? other$projectId != null : !this$projectId.equals(other$projectId))
      return false;
    final Object this$volumeId = this.getVolumeId();
    final Object other$volumeId = other.getVolumeId();
    if (this$volumeId == null ? other$volumeId != null : !this$volumeId.equals(other$volumeId))
      return false;
    final Object this$volumeOntapId = this.getVolumeOntapId();
    final Object other$volumeOntapId = other.getVolumeOntapId();
    if (this$volumeOntapId == null ? other$volumeOntapId != null : !this$volumeOntapId.equals(other$volumeOntapId))
      return false;
    final Object this$shareNetworkId = this.getShareNetworkId();
    final Object other$shareNetworkId = other.getShareNetworkId();
    if (this$shareNetworkId == null ? other$shareNetworkId != null : !this$shareNetworkId.equals(other$shareNetworkId))
      return false;
    final Object this$hostName = this.getHostName();
    final Object other$hostName = other.getHostName();
    if (this$hostName == null ? other$hostName != null : !this$hostName.equals(other$hostName)) return false;
    final Object this$vServerName = this.getVServerName();
    final Object other$vServerName = other.getVServerName();
    if (this$vServerName == null ? other$vServerName != null : !this$vServerName.equals(other$vServerName))
      return false;
    final Object this$tempShareId = this.getTempShareId();
    final Object other$tempShareId = other.getTempShareId();
    if (this$tempShareId == null ? other$tempShareId != null : !this$tempShareId.equals(other$tempShareId))
      return false;
    final Object this$volumeServerId = this.getVolumeServerId();
    final Object other$volumeServerId = other.getVolumeServerId();
    if (this$volumeServerId == null ? other$volumeServerId != null : !this$volumeServerId.equals(other$volumeServerId))
      return false;
    final Object this$tierId = this.getTierId();
    final Object other$tierId = other.getTierId();
    if (this$tierId == null ? other$tierId != null : !this$tierId.equals(other$tierId)) return false;
    final Object this$token = this.getToken();
    final Object other$token = other.getToken();
    if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
    return true;
  }

  /**
   * A subclass that adds fields must override this along with equals, or equality stops being
   * symmetric.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof PriorityParameters;
  }

  /**
   * Must stay consistent with equals: the same ten fields, in the same order. Because setters
   * exist, changing a field on an object already in a HashSet or HashMap key strands it.
   */
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $projectId = this.getProjectId();
    // A null field contributes 43 instead of its hash, so null and an empty string hash
    // differently; the int multiply simply wraps on overflow.
    result = result * PRIME + ($projectId == null ? 43 : $projectId.hashCode());
    final Object $volumeId = this.getVolumeId();
    result = result * PRIME + ($volumeId == null ? 43 : $volumeId.hashCode());
    final Object $volumeOntapId = this.getVolumeOntapId();
    result = result * PRIME + ($volumeOntapId == null ? 43 : $volumeOntapId.hashCode());
    final Object $shareNetworkId = this.getShareNetworkId();
    result = result * PRIME + ($shareNetworkId == null ? 43 : $shareNetworkId.hashCode());
    final Object $hostName = this.getHostName();
    result = result * PRIME + ($hostName == null ? 43 : $hostName.hashCode());
    final Object $vServerName = this.getVServerName();
    result = result * PRIME + ($vServerName == null ? 43 : $vServerName.hashCode());
    final Object $tempShareId = this.getTempShareId();
    result = result * PRIME + ($tempShareId == null ? 43 : $tempShareId.hashCode());
    final Object $volumeServerId = this.getVolumeServerId();
    result = result * PRIME + ($volumeServerId == null ? 43 : $volumeServerId.hashCode());
    final Object $tierId = this.getTierId();
    result = result * PRIME + ($tierId == null ? 43 : $tierId.hashCode());
    final Object $token = this.getToken();
    result = result * PRIME + ($token == null ? 43 : $token.hashCode());
    return result;
  }

  /**
   * Prints the token in clear text, so logging this object writes the token to the log.
   */
  public String toString() {
    return "PriorityParameters(projectId=" + this.getProjectId() + ", volumeId=" + this.getVolumeId() + ", volumeOntapId=" + this.getVolumeOntapId() + ", shareNetworkId=" + this.getShareNetworkId() + ", hostName=" + this.getHostName() + ", vServerName=" + this.getVServerName() + ", tempShareId=" + this.getTempShareId() + ", volumeServerId=" + this.getVolumeServerId() + ", tierId=" + this.getTierId() + ", token=" + this.getToken() + ")";
  }

  /**
   * Fields start null and any left unset stay null in the built object.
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

    PriorityParametersBuilder() {
    }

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
     * Each call creates a new object from the current builder state, so one builder can produce
     * several instances.
     */
    public PriorityParameters build() {
      return new PriorityParameters(this.projectId, this.volumeId, this.volumeOntapId, this.shareNetworkId, this.hostName, this.vServerName, this.tempShareId, this.volumeServerId, this.tierId, this.token);
    }

    /**
     * Like the main toString, this includes the token value.
     */
    public String toString() {
      return "PriorityParameters.PriorityParametersBuilder(projectId=" + this.projectId + ", volumeId=" + this.volumeId + ", volumeOntapId=" + this.volumeOntapId + ", shareNetworkId=" + this.shareNetworkId + ", hostName=" + this.hostName + ", vServerName=" + this.vServerName + ", tempShareId=" + this.tempShareId + ", volumeServerId=" + this.volumeServerId + ", tierId=" + this.tierId + ", token=" + this.token + ")";
    }
  }
}
