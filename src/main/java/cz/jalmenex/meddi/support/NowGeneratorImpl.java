/*
 * Supplies the current date-time from the system clock in the default time zone.
 */
package cz.jalmenex.meddi.support;

import cz.jalmenex.meddi.test.NowGenerator;

import java.time.LocalDateTime;

public class NowGeneratorImpl implements NowGenerator {
    @Override
    public LocalDateTime now() {
        return LocalDateTime.now();
    }
}
