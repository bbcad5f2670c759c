/*
 * Wraps a SignalFx AggregateMetricSender that posts protobuf datapoints to the realm's ingest host
 * using a static token. A caller opens a session with startSession, passes any number of
 * OutputMessage objects to send, and then calls closeSession. send only places datapoints into the
 * session, and POST errors reported by the library are logged rather than thrown.
 */
package com.lanvovel.output.sf;

import com.lanvovel.output.opentelemetry.DoubleMetric;
import com.lanvovel.output.opentelemetry.Int64Metric;
import com.lanvovel.output.opentelemetry.OTelAttribute;
import com.lanvovel.output.opentelemetry.OutputMessage;
import com.signalfx.endpoint.SignalFxEndpoint;
import com.signalfx.endpoint.SignalFxReceiverEndpoint;
import com.signalfx.metrics.auth.StaticAuthToken;
import com.signalfx.metrics.connection.HttpDataPointProtobufReceiverFactory;
import com.signalfx.metrics.flush.AggregateMetricSender;
import com.signalfx.metrics.flush.AggregateMetricSender.Session;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.DataPoint;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.Datum;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.Dimension;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.Property;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.PropertyValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignalFxOutput {
	
	private static final Log log = LogFactory.getLog(SignalFxOutput.class);
	
	private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
	
	private final AggregateMetricSender metricSender;
	
	private final String source;
	
	public SignalFxOutput(String realm, String orgToken, String source,
			int timeoutMillis) {
		// Realm and token are required, while an empty source and a timeout of zero or less fall
		// back to defaults instead of failing.
		if(StringUtils.isEmpty(realm)) {
			throw new IllegalArgumentException("Realm not provided");
		}
		if(StringUtils.isEmpty(orgToken)) {
			throw new IllegalArgumentException("Token not provided");
		}
		this.source = StringUtils.isEmpty(source) ? "nfo" : source;
		
		if (timeoutMillis <= 0) {
			timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
		}
		
		try {
			// The realm becomes part of the ingest host name, and the parsed URL supplies the
			// protocol, host and port for the endpoint.
			final String ingestStr = "https://ingest." + realm + ".signalfx.com";
			final URL ingestUrl = new URL(ingestStr);
			
			final SignalFxReceiverEndpoint endpoint = new SignalFxEndpoint(
					ingestUrl.getProtocol(), ingestUrl.getHost(), ingestUrl.getPort());
			
			// Failed POSTs reach only this single handler, which logs them.
			this.metricSender = new AggregateMetricSender(this.source,
					new HttpDataPointProtobufReceiverFactory(endpoint)
						.setTimeoutMs(timeoutMillis), 
					null, 
					new StaticAuthToken(orgToken), 
					Collections.singleton(metricError -> log.warn(
							"Unable to POST metrics: " + metricError.getMessage(), metricError.getException())));
		} catch (MalformedURLException e) {
			// A malformed URL is reported as an invalid realm, in the same exception type as the
			// other argument errors.
			throw new IllegalArgumentException("Invalid realm: " + e.getMessage());
		}
		
		log.info("Configured: realm=" + realm + " timeout_ms=" + timeoutMillis + " source=" + this.source);
	}
	
	
	public Session startSession() {
		return metricSender.createSession();
	}
	
	/**
	 * Exceptions from close are logged and swallowed, so the caller's report loop keeps running.
	 */
	public void closeSession(Session session) {
		try {
			session.close();
		} catch (Exception e) {
			log.warn("SFX session close failed", e);
		}
	}
	
	/**
	 * Returns: size of the metrics data (approx.)
	 */
	public int send(final Session session, final OutputMessage msg) {
		// One builder is reused for every datapoint: dimensions and source are set once, and each
		// metric overwrites only type, name and value before build() takes a snapshot.
		final DataPoint.Builder bld = DataPoint.newBuilder()
			.addAllDimensions(buildDimensions(msg.getAttributes()))
			.setSource(source);
		
		final Datum.Builder valueBld = Datum.newBuilder();
		int size = 0;
		
		for(Int64Metric m : msg.getMetrics()) {
			final DataPoint dp = bld.setMetricType(m.getType().getSfMetricType())
					.setMetric(m.getKey())
					.setValue(valueBld.setIntValue(m.getValue()).build())
					.build();
			
			session.setDatapoint(dp);
			
			// The returned size sums each datapoint's serialized size, so three points of 40 bytes
			// give 120; a message with no metrics returns 0.
			size += dp.getSerializedSize();
		}
		
		if (!msg.getDoubleMetrics().isEmpty()) {
			// Clearing drops the integer value set in the loop above, so double datapoints do not
			// also carry the last intValue.
			valueBld.clear();
			
			for(DoubleMetric m : msg.getDoubleMetrics()) {
				final DataPoint dp = bld.setMetricType(m.getType().getSfMetricType())
						.setMetric(m.getKey())
						.setValue(valueBld.setDoubleValue(m.getValue()).build())
						.build();
				
				session.setDatapoint(dp);
				
				size += dp.getSerializedSize();
			}
		}

		return size;
	}
	
	
	/**
	 * Keeps the attribute order; reusing the builder works because each build() yields a separate
	 * message.
	 */
	private static List<Dimension> buildDimensions(final List<OTelAttribute> dimensions) {
		final List<Dimension> list = new ArrayList<>(dimensions.size());
		
		final Dimension.Builder bld = Dimension.newBuilder();
		
		for(final OTelAttribute d : dimensions) {
			list.add(bld.setKey(d.getKey()).setValue(d.getValue()).build());
		}
		
		return list;
	}
	
	@SuppressWarnings("unused")
	private static List<Property> buildProperties(final List<Int64Metric> metrics) {
		final List<Property> list = new ArrayList<>(metrics.size());
		
		final Property.Builder bld = Property.newBuilder();
		final PropertyValue.Builder propBld = PropertyValue.newBuilder();
		
		for(final Int64Metric m : metrics) {
			list.add(bld.setKey(m.getKey()).setValue(propBld.setIntValue(m.getValue()).build()).build());
		}
		
		return list;
	}

}
