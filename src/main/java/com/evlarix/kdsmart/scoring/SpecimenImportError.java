/*
 * Holds one error message, either given directly or taken from an IOException's getMessage, which
 * can be null.
 */
package com.evlarix.kdsmart.scoring;

import java.io.IOException;

public class SpecimenImportError {

    private final String message;
    
    public SpecimenImportError(IOException e) {
        this.message = e.getMessage();
    }
    
    public SpecimenImportError(String error) {
        this.message = error;
    }
    public String getErrorMessage() {
        return message;
    }
    

}
