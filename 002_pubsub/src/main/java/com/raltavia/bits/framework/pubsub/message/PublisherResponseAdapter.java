/*
 * Marker type passed to PublisherFactory shutdown calls for failure reporting.
 */
package com.raltavia.bits.framework.pubsub.message;

public interface PublisherResponseAdapter extends ResponseAdapter {

	
}
