/*
 * Mutable holder for a membre: an int id plus nom, prenom and email strings.
 */
package com.velvanex;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class MembreDto {
    private int id;
    private String nom;
    private String prenom;
    private String email;
}
