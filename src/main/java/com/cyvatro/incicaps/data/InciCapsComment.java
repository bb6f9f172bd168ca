package com.cyvatro.incicaps.data;

/**
 * Clase de datos que contiene un comentario de una imagen: el usuario y el texto.
 */
public class InciCapsComment {

    private String userName;
    private String comment;

    public InciCapsComment(String userName, String comment) {
        this.userName = userName;
        this.comment = comment;
    }

    public String getUserName() {
        return userName;
    }

    public String getComment() {
        return comment;
    }

}
