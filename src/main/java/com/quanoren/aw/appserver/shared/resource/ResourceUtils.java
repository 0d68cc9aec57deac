/*
 * Shared validation helpers for the resource classes, each turning a failed check into a
 * ResourceJsonException with a fixed or caller-supplied message. Every helper ends in
 * checkAssertion, either directly or through checkNullEntry. They therefore all throw the same
 * exception type and differ only in the condition tested and the message. The public constants
 * hold the message texts, which the methods repeat inline as literals.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Strings;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.util.List;

public final class ResourceUtils {
    public static final String NO_PAYLOAD_ERROR = "No Payload Specified";
    public static final String MISSING_PARAMS_ERROR = "Missing parameters";
    public static final String MISSING_PARAM_ERROR = "Missing parameter: ";
    public static final String MISSING_OR_EMPTY_LIST_PARAM_ERROR = "Missing or empty list parameter: ";
    public static final String MISSING_OR_EMPTY_REQUIRED_PARAM_ERROR = "Encountered missing or empty required parameter";
    public static final String MISSING_OR_EMPTY_LIST_REQUIRED_PARAM_ERROR = "Encountered missing or empty required list parameter";

    /**
     * The private constructor prevents instances, since the class offers only static helpers.
     */
    private ResourceUtils() {
    }

    public static void checkPayloadResult(Object payloadResult) throws ResourceJsonException {
        checkNullEntry(payloadResult, "No Payload Specified");
    }

    public static void checkMissingParameter(Object param) throws ResourceJsonException {
        checkNullEntry(param, "Missing parameters");
    }

    public static void checkMissingParameter(Object param, String desc) throws ResourceJsonException {
        // The description is appended to the prefix, so desc "name" gives "Missing parameter:
        // name".
        checkNullEntry(param, "Missing parameter: " + desc);
    }

    public static void checkMissingOrEmptyParameter(String param) throws ResourceJsonException {
        // Strings.isNullOrEmpty does not trim. Only null or "" fail, and a blank " " passes.
        checkAssertion(!Strings.isNullOrEmpty(param), "Encountered missing or empty required parameter");
    }

    public static void checkMissingOrEmptyParameter(String param, String desc) throws ResourceJsonException {
        checkAssertion(!Strings.isNullOrEmpty(param), "Missing parameter: " + desc);
    }

    public static void checkMissingOrEmptyParameter(List<String> param) throws ResourceJsonException {
        // The null test comes first, so isEmpty is never called on null. A list holding only null
        // or empty strings still passes.
        checkAssertion(param != null && !param.isEmpty(), "Encountered missing or empty required list parameter");
    }

    public static void checkMissingOrEmptyParameter(List<String> param, String desc) throws ResourceJsonException {
        checkAssertion(param != null && !param.isEmpty(), "Missing or empty list parameter: " + desc);
    }

    public static void checkParameterValidity(boolean test) throws ResourceJsonException {
        // The default message reads as a missing-parameter error whatever the condition is. For
        // example, a negative id fails with "Missing parameters".
        checkAssertion(test, "Missing parameters");
    }

    public static void checkParameterValidity(boolean test, String desc) throws ResourceJsonException {
        checkAssertion(test, desc);
    }

    public static void checkNullEntry(Object param, String desc) throws ResourceJsonException {
        checkAssertion(param != null, desc);
    }

    /**
     * This throws only when the test is false, using desc verbatim as the exception message.
     */
    public static void checkAssertion(boolean test, String desc) throws ResourceJsonException {
        if (!test) {
            throw new ResourceJsonException(desc);
        }
    }
}
