package com.raltavia.bits.framework.pubsub.config;

/**
 * This class contains the configurations that are common to all the Publisher and Subscriber.
 */
public class PubSubConfig {

  /**
   * A flag indicating whether the authentication is required to access the pub/sub resources.
   */
  private boolean authenticationRequired;

  /**
   * The path of the credential file used for the authentication.
   */
  private String credentialFilePath;

  /**
   * The id of the GCP project.
   */
  private String projectId;

  /**
   * May be null until set; nothing in this class checks it or the other fields.
   */
  public String getProjectId() {
    return projectId;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public boolean isAuthenticationRequired() {
    return authenticationRequired;
  }

  public void setAuthenticationRequired(boolean authenticationRequired) {
    this.authenticationRequired = authenticationRequired;
  }

  public String getCredentialFilePath() {
    return credentialFilePath;
  }

  /**
   * Read as a file path by the credential helpers in Utility, so the path must be readable by this
   * process.
   */
  public void setCredentialFilePath(String credentialFilePath) {
    this.credentialFilePath = credentialFilePath;
  }
}
