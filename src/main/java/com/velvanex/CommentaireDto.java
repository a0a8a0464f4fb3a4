/*
 * Plain data holder; Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.velvanex;

import java.sql.Date;

import lombok.Data;

@Data
public class CommentaireDto {
    private int id;
    private int evenementId;
    private int auteurId;
    private Date dateMessage;
    private String texte;
}
