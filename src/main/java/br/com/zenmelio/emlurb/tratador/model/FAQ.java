/*
 * Plain holder for one FAQ entry: a title, its body text and the address of a file to download,
 * each set and read through an accessor pair with no checks.
 */
package br.com.zenmelio.emlurb.tratador.model;

public class FAQ {

    private String title;

    private String text;

    private String urlDownload;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrlDownload() {
        return urlDownload;
    }

    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }
}
