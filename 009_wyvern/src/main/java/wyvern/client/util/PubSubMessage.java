/*
 * Carries a subject, a body and either an attachment map or five free slots for the pubsub system.
 * The subject is interned at construction. getSubjects splits it once per distinct subject and
 * shares the result through a static cache guarded by locking on that cache. toString builds its
 * text once and returns the stored copy afterwards.
 */
package wyvern.client.util;

import java.util.HashMap;

import wyvern.common.util.Strings;

/** container for publishing a message via the pubsub system. 
 *  five slots are available for general purpose
 *  struct-like use. */
public final class PubSubMessage {

	/**
	 * Shared across all messages, keyed by subject, and holding the split form returned by
	 * getSubjects.
	 */
	private static HashMap cache_ = new HashMap();
	
	/** subject associated with this message. 
	 *  the subject will be matched against patterns 
	 *  from subscribers. */
	private String subject_;
	/** The mesage body.  */
	private Object body_;
	/** attachments associated with this object */
	private HashMap attachments_;
	
	/**
	 * Built on the first toString call and never rebuilt, so later changes to the body's contents
	 * do not show in it.
	 */
	private String toString_;
	
	/** slots are available as a quick shorthand
	 use to store values, without having to 
	 resort to using a hashmap.  */
	private Object slot1_;
	private Object slot2_;
	private Object slot3_;
	private Object slot4_;
	private Object slot5_;
	
	public final String getSubject() {
		return subject_;
	}//----------------------------------------
	public final Object getBody() {
		return body_;
	}//----------------------------------------
	/**
	 * Returns null both for a null name and for a message built without attachments.
	 */
	public final Object getAttachment(String name) {
		if (name == null) {
			return null;
		}
		if (attachments_ == null) {
			return null;
		}
		
		return attachments_.get(name);
	}//----------------------------------------
	public final Object getSlot1() {
		return slot1_; 
	}//----------------------------------------
	public final void setSlot1(Object obj) {
		slot1_ = obj;
	}//----------------------------------------
	public final Object getSlot2() {
		return slot2_; 
	}//----------------------------------------
	public final void setSlot2(Object obj) {
		slot2_ = obj;
	}//----------------------------------------
	public final Object getSlot3() {
		return slot3_; 
	}//----------------------------------------
	public final void setSlot3(Object obj) {
		slot3_ = obj;
	}//----------------------------------------
	public final Object getSlot4() {
		return slot4_; 
	}//----------------------------------------
	public final void setSlot4(Object obj) {
		slot4_ = obj;
	}//----------------------------------------
	public final Object getSlot5() {
		return slot5_; 
	}//----------------------------------------
	public final void setSlot5(Object obj) {
		slot5_ = obj;
	}//----------------------------------------
	/**
	 * Every message with the same subject receives the same cached array, so callers must not
	 * modify it. The lock makes lookup and insert one step across threads.
	 */
	final String[] getSubjects() {
		synchronized (cache_) {
			String[] s = (String[])cache_.get(subject_);
			
			if (s != null) {
				return s;
			}
			s = Strings.splitSubject(subject_);
			cache_.put(subject_,s);
			return s;
		}
	}
	public final String toString() {
		if (toString_ != null) {
			return toString_;
		}
		StringBuffer sb = new StringBuffer(250);
		sb.append("PubSubMessage: subject=");
		sb.append(subject_);
		if (body_ != null) {
			sb.append(", body=");
			sb.append(body_.toString());
		}
		if (attachments_ != null) {
			sb.append(", ");
			sb.append(attachments_.keySet().size());
			sb.append(" attachments");
		}
		toString_ = sb.toString();
		
		return toString_;
	}//----------------------------------------
	/**
	 * intern on a null subject throws NullPointerException, and the attachment map is stored as
	 * passed, not copied.
	 */
	public PubSubMessage(String subject, Object body, HashMap attachments) {
		subject_ = subject.intern();
		body_ = body;
		attachments_ = attachments;
	}//----------------------------------------
	/**
	 * This form leaves attachments_ null, so getAttachment returns null for every name and
	 * toString reports no attachments.
	 */
	public PubSubMessage(String subject, Object body, 
						 Object slot1, Object slot2, Object slot3, Object slot4, Object slot5) {
		subject_ = subject.intern();
		body_ = body;
		slot1_ = slot1;
		slot2_ = slot2;
		slot3_ = slot3;
		slot4_ = slot4;
		slot5_ = slot5;
	}//----------------------------------------
}
