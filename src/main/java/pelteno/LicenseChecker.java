package pelteno;

import java.time.LocalDate;

/**
 * Stand-in for the maker's licence key verification, which these sources lack. It refuses every
 * licence: an expired one is told as expired, any other key as not valid. No key passes it.
 */
public class LicenseChecker {

    public static void check(License license) {
        try {
            if (LocalDate.parse(license.getExpiry()).isBefore(LocalDate.now()))
                throw new RuntimeException("Error(LIC001): Licence expired on " + license.getExpiry());
        } catch (java.time.format.DateTimeParseException e) {
        }
        throw new RuntimeException("Error(LIC002): Licence key is not valid for product " + license.getProdId());
    }
}
