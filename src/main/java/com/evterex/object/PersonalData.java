/*
 * Holds the user's personal profile as given: five strings for name, phone, city, birthday and
 * email, and four ints for gender and the yes-or-no answers. All are set once in the constructor,
 * and there are getters but no setters, so a change means building a new object.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для персональных данных пользователя
 */
public class PersonalData implements Serializable {
    private String fullName;    // имя пользователя
    private String phone;       // телефон
    private String address;     // адрес (город)
    private String birthday;    // дата рождения, как получена от сервера
    private int gender;         // пол (1 - женский, 2 - мужской)
    private int married;        // семейное положение (0 - нет)
    private int hasCar;         // наличие автомобиля (0 - нет)
    private int hasChildren;    // наличие детей (0 - нет)
    private String email;       // адрес электронной почты

    /**
     * address comes before birthday here, and email comes last.
     */
    public PersonalData(String fullName, String phone, String address, String birthday, int gender, int married, int hasCar, int hasChildren, String email) {
        this.fullName = fullName;
        this.phone = phone;
        this.address = address;
        this.birthday = birthday;
        this.gender = gender;
        this.married = married;
        this.hasCar = hasCar;
        this.hasChildren = hasChildren;
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Returned as stored; the constructor checks no range, so values other than those listed for
     * the field pass through.
     */
    public int getGender() {
        return gender;
    }

    public int getMarried() {
        return married;
    }

    /**
     * Like married and hasChildren, a plain int flag that is not turned into a boolean here.
     */
    public int getHasCar() {
        return hasCar;
    }

    public int getHasChildren() {
        return hasChildren;
    }

    public String getEmail() {
        return email;
    }
}
