/*
 * Abstraction over getting the current local date-time; each implementation decides the clock
 * source.
 */
package cz.jalmenex.meddi.test;

import java.time.LocalDateTime;

public interface NowGenerator {
    LocalDateTime now();
}
