package com.raltavia.bits.framework.pubsub.core;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.ReceivedMessage;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;

import io.grpc.ManagedChannelBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {

  private static Logger logger = LoggerFactory.getLogger(Utility.class);

  /**
   * A method to return the credential provider.
   * @param credentialFile the path of the service account credential file
   * @return the credentials provider
   * @throws PubSubFrwkException if the credentials cannot be loaded
   */
  public static CredentialsProvider getCredentialProvider(String credentialFile) throws PubSubFrwkException {
    // Loads service account credentials from the file and wraps them so the same credentials are
    // always returned. Any IOException, including a missing file, becomes PubSubFrwkException.
    CredentialsProvider credentialProvider = null;

    try {
      credentialProvider =
              FixedCredentialsProvider.create(ServiceAccountCredentials.fromStream(new FileInputStream(credentialFile)));
    } catch (IOException e) {
      logger.error("Exception in loading the credentials", e);
      throw new PubSubFrwkException("Exception in loading the credentials", e);
    }

    return credentialProvider;
  }

  /**
   * A method to return the credentials.
   * @param credentialFile the path of the credential file
   * @return the credentials
   * @throws PubSubFrwkException if the credentials cannot be loaded
   */
  public static Credentials getCredentials(String credentialFile) throws PubSubFrwkException {
    Credentials credentials = null;

    // try-with-resources closes the stream whether or not parsing succeeds.
    try (FileInputStream stream = new FileInputStream(credentialFile)) {
      credentials = GoogleCredentials.fromStream(stream);
    } catch (FileNotFoundException e) {
      logger.error("Exception in loading the file", e);
      throw new PubSubFrwkException("Exception in loading the credentials file", e);
    } catch (IOException e) {
      logger.error("Exception in loading the credentials", e);
      throw new PubSubFrwkException("Exception in loading the credentials", e);
    }

    // Fall back to the application default credentials.
    if (credentials == null) {
      try {
        credentials = GoogleCredentials.getApplicationDefault();
      } catch (IOException e) {
        logger.error("Exception in loading the credentials", e);
        throw new PubSubFrwkException("Exception in loading the credentials", e);
      }
    }

    return credentials;
  }

  /**
   * A method to point a channel at the Pub/Sub emulator named by the environment variable
   * PUBSUB_EMULATOR_HOST (host:port), when it is set.
   * @param channel the channel provider builder of a publisher or subscriber
   * @return true when the emulator is used, and the caller must then use NoCredentialsProvider
   */
  public static boolean useEmulator(InstantiatingGrpcChannelProvider.Builder channel) {
    String emulatorHost = System.getenv("PUBSUB_EMULATOR_HOST");
    if (emulatorHost == null || emulatorHost.isEmpty()) {
      return false;
    }
    channel.setEndpoint(emulatorHost).setChannelConfigurator(ManagedChannelBuilder::usePlaintext);
    return true;
  }

  /**
   * A method to populate the message from the PubsubMessage.
   * @param pubSubMessage the pub/sub message
   * @return the populated message, or null if no message was given
   * @throws PubSubFrwkException if the message data cannot be read
   */
  public static Message populateMessage(PubsubMessage pubSubMessage) throws PubSubFrwkException {
    // Returns null for a null input. Data stays null when the payload is absent.
    Message message = null;
    String data = null;
    if(pubSubMessage != null) {
      if (pubSubMessage.getData() != null) {
        try {
          data = pubSubMessage.getData().toStringUtf8();
        } catch (Exception e) {
          e.printStackTrace();
          // The cause is printed, not chained. Callers get only the numeric code and the message.
          throw new PubSubFrwkException(PubSubFrwkException.MESSAGE_DESERIALIZE_EXCEPTION, Constants.MESSAGE_DESERIALIZE_EXCEPTION);
        }
      }
      // The ack id is not set here, unlike in populateMessages.
      message = new Message(data, pubSubMessage.getOrderingKey(), pubSubMessage.getAttributesMap(), pubSubMessage.getMessageId());
    }

    return message;
  }

  /**
   * A method to populate the messages from the ReceivedMessage.
   * @param msgs the received messages
   * @return the populated messages
   * @throws PubSubFrwkException if the message data cannot be read
   */
  public static List<Message> populateMessages(final List<ReceivedMessage> msgs) throws PubSubFrwkException {
    // Never returns null. A null or empty input gives an empty list.
    final List<Message> messageList = new ArrayList<>();
    if (msgs != null && !msgs.isEmpty()) {
      for (ReceivedMessage msg : msgs) {
        // Null entries and entries without a message are skipped silently, so the output may be
        // shorter than the input.
        if (msg != null && msg.getMessage() != null) {
          String data = null;
          if (msg.getMessage().getData() != null) {
            try {
              data = msg.getMessage().getData().toStringUtf8();
            } catch (Exception e) {
              e.printStackTrace();
              throw new PubSubFrwkException(PubSubFrwkException.MESSAGE_DESERIALIZE_EXCEPTION, Constants.MESSAGE_DESERIALIZE_EXCEPTION);
            }
          }
          // Carries the ack id so the message can later be acknowledged.
          messageList.add(new Message(data, msg.getMessage().getOrderingKey(), msg.getMessage().getAttributesMap(),
                  msg.getMessage().getMessageId(), msg.getAckId()));
        }
      }
    }
    return messageList;
  }

}
