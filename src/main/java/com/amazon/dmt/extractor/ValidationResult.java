package com.amazon.dmt.extractor;

/**
 * Immutable outcome of one check. field names the area checked, such as "source", "target" or
 * "subTask", and id holds the sub-task id or endpoint type.
 */
public class ValidationResult {
	private final boolean valid;
	private final String message;
	private final String field;
	private final String id;

	/**
	 * Results built this way always have a null field and id.
	 */
	@Deprecated
	public ValidationResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
		this.id = null;
		this.field = null;
	}

	/**
	 * Constructor for ValidationResult. In case of valid = true fields can be null.
	 * @param valid :  boolean
	 * @param message : String
	 * @param field : String
	 * @param id : String
	 */
	public ValidationResult(boolean valid, String message, String field, String id) {
		this.valid = valid;
		this.message = message;
		this.field = field;
		this.id = id;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}

	public String getField() {
		return field;
	}

	public String getId() {
		return id;
	}

}
