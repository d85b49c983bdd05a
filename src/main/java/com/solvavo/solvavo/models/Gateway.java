/*
 * Describes one payment gateway by id and display text fields, as a plain mutable holder that
 * validates nothing.
 */
package com.solvavo.solvavo.models;

public class Gateway {
    /**
     * Stays 0 when the no-argument constructor is used and setId is never called.
     */
    private int id;
    private String name;
    private String method;
    private String logo;
    private String title;
    private String instructions;
    private String number;

    public Gateway() {}

    public int getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getLogo() {
        return logo;
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Parameter order differs from field order: number comes third, before method, logo, title and
     * instructions. Positional calls must follow this signature, since every parameter after id is
     * a String and a swap would compile silently.
     */
    public Gateway(int id, String name, String number, String method, String logo, String title, String instructions) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.method = method;
        this.logo = logo;
        this.title = title;
        this.instructions = instructions;
    }
}
