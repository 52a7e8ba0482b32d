/*
 * Plain holder for one informative notice, read by InformativesActivity to fill a list row. Its
 * number and title form the row heading, and its date and action form the detail line. The setters
 * store values as given, with no checks.
 */
package br.com.zenmelio.emlurb.tratador.model;

import java.util.Date;

public class Informative {

    private int number;

    private String title;

    private Date date;

    private String action;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
