/*
 * Checked exception with an optional message; Dummy's levelThree throws it every time it is
 * called.
 */
package net.milenix.facebookimporter;

class CalculationException extends Exception {

    public CalculationException() {
        super();
    }

    public CalculationException(String message) {
        super(message);
    }
}
