/*
 * main builds a Dummy and calls foo, which calls levelOne(3) → levelTwo(9) → levelThree(13).
 * levelThree always throws CalculationException. foo catches it and does nothing, so the URL line
 * is never reached and the MalformedURLException branch does not run. main then prints "Ending".
 */
package net.milenix.facebookimporter;

import java.net.MalformedURLException;
import java.net.URL;

public class Dummy {

    void foo() throws Exception  {
        try {
            levelOne(3);
            new URL("http&zdfgdfgfd");
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
            System.out.println("Caused by " + ex.getCause());
            // Keeps the malformed-URL exception as the cause of the new Exception, which
            // propagates out of main.
            throw new Exception("sdfghsdlkfgjhdflkgj", ex);
        } catch (CalculationException e) {
        }
    }


    public static void main(String[] args) throws Exception {
        Dummy d = new Dummy();
        d.foo();
        System.out.println("Ending");
    }

    private int levelOne(int i) throws CalculationException {
        // levelTwo, and so levelThree, always throws, so the -1 check and the +5 are never
        // reached.
        int x = levelTwo(i * i);
        if (x == -1) {
            return -1;
        }
        return x + 5;
    }

    private int levelTwo(int i) throws CalculationException {
        int x = levelThree(i + 4);
        if (x == -1) {
            return -1;
        }
        return x + 1;
    }

    private int levelThree(int i) throws CalculationException {
        throw new CalculationException();
    }
}
