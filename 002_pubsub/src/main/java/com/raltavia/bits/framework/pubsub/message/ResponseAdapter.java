/*
 * Callback for reporting topics whose shutdown wait failed.
 */
package com.raltavia.bits.framework.pubsub.message;

import java.util.Map;

public interface ResponseAdapter
{
    void sendShutDownFailureResponse(Map<String, Exception> errorTopicIds);

}
