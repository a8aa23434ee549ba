package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * An alert factory that supports resolving {@code RaisedAlert} replacement properties inside a string
 * using a ${...} placeholder syntax, similar to the {@code PropertyPlaceholderConfigurer} Spring class.
 * <p>
 * Replacements will take the form of a {@code ${propertyName}} and will pull the value form the 
 * {@code RaisedAlert} object property with the given name. Properties whose value is null
 * will resolve to an empty string.
 * 
 */
public class PlaceHolderResolvingAlertFactory implements AlertFactory<String> {

    public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";
    public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";
    private static final String GET_PREFIX = "get";

    private final String template;
    private final String placeholderPrefix;
    private final String placeholderSuffix;

    public PlaceHolderResolvingAlertFactory(String template) {
	this(template, DEFAULT_PLACEHOLDER_PREFIX, DEFAULT_PLACEHOLDER_SUFFIX);
    }

    public PlaceHolderResolvingAlertFactory(String template,
	    String placeholderPrefix, String placeholderSuffix) {
	this.template = template;
	this.placeholderPrefix = placeholderPrefix;
	this.placeholderSuffix = placeholderSuffix;
    }

    public String build(RaisedAlert alert) {
	String message = template;
	// Each public method of the runtime class whose name starts with "get" yields a property. For
	// example, getSummary gives "summary", matched by ${summary}, and getClass gives ${class}.
	// Methods starting with "is" are not included.
	for (String property : getProperties(alert)) {
	    String placeHolder = placeholderPrefix + property
		    + placeholderSuffix;
	    // Placeholders that match no getter are left in the text unchanged.
	    if (message.contains(placeHolder)) {
		// Both sides are quoted, so "$", "." or "\" in the prefix or in a value are taken
		// literally, not as regex or group references.
		String regex = Pattern.quote(placeHolder);
		String replacement = Matcher.quoteReplacement(getPropertyValue(
			alert, property));
		// Each property is replaced in the text as it stands so far. A value that itself contains
		// a placeholder may be expanded by a later property, in getMethods order.
		message = message.replaceAll(regex, replacement);
	    }
	}
	return message;
    }

    protected final Collection<String> getProperties(RaisedAlert alert) {
	Collection<String> properties = new LinkedList<String>();
	for (Method method : alert.getClass().getMethods()) {
	    if (method.getName().startsWith(GET_PREFIX)) {
		properties.add(StringUtils.uncapitalize(method.getName()
			.substring(GET_PREFIX.length())));
	    }
	}
	return properties;
    }

    private String getPropertyValue(RaisedAlert alert, String property) {
	try {
	    Object propertyValue = alert
		    .getClass()
		    .getMethod(GET_PREFIX + StringUtils.capitalize(property))
		    .invoke(alert);
	    // A null property resolves to an empty string.
	    if (propertyValue == null) {
		return "";
	    } else {
		return propertyValue.toString();
	    }
	} catch (Exception e) {
	    // Reflection failures are rethrown unchecked so build keeps the AlertFactory signature.
	    throw new RuntimeException(e);
	}
    }

}
