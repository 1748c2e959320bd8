/*
 * Checked exception that carries only a message, with no cause attached.
 */
package pl.braralix.mobiledirect.html;

public class HTMLException extends Exception {

    public HTMLException(String message){
        super(message);
    }
}
