/*
 * Carries one failed call's details: BaseRequest fills errors for status 422 and message for other
 * statuses, leaving the other field null.
 */
package com.evterex.rest.api;

import java.util.ArrayList;

public class ErrorMessage {
    String message;
    ArrayList<String> errors;

    public String getMessage() {
        return message;
    }

    public void setMessage(String errorText) {
        message = errorText;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<String> errorList) {
        errors = errorList;
    }
}
