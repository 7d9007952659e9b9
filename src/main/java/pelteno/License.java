/*
 * Product id, key and expiry read from the general options, with Lombok getters and an
 * all-argument constructor.
 */
package pelteno;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class License {

    String prodId;

    String key;

    String expiry;
}
