/*
 * Holds one ad as twelve raw strings taken by position from an array in the order listed above,
 * and is Serializable so a whole ad can be stored as one object.
 */
package app.model;

import java.io.Serializable;

/**
 * Предложение: поля ответа сервера
 * (номер|картинка|заголовок|описание|цена|продавец|обязательно|рейтинг|контакт|дней|место|дата)
 */
public class AdData implements Serializable {

    public String adno;
    public String pictureId;
    public String caption;
    public String description;
    public String price;
    public String member;
    public String required;
    public String rating;
    public String contact;
    public String days;
    public String place;
    public String date;

    /**
     * Needs at least twelve elements in that order, or an ArrayIndexOutOfBoundsException is
     * thrown. Nothing is parsed or checked, so price, rating, days and date stay as text.
     */
    public AdData(String[] fields) {
        adno = fields[0];
        pictureId = fields[1];
        caption = fields[2];
        description = fields[3];
        price = fields[4];
        member = fields[5];
        required = fields[6];
        rating = fields[7];
        contact = fields[8];
        days = fields[9];
        place = fields[10];
        date = fields[11];
    }

    public String getAdno() {
        return adno;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getMember() {
        return member;
    }

    /**
     * Returns the member field, the same value as getMember, since the class has no separate
     * seller field.
     */
    public String getSeller() {
        return member;
    }
}
