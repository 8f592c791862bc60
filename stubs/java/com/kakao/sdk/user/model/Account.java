package com.kakao.sdk.user.model;

/** Stand-in for the Kakao SDK's account details; a value the account does not share is null. */
public class Account {
    private final Profile profile;
    /**
     * Age range and gender are strings here; the Kakao SDK gives enums.
     */
    private final String email, birthday, phoneNumber, ageRange, gender;

    public Account(Profile profile, String email, String birthday, String phoneNumber, String ageRange, String gender) {
        this.profile = profile;
        this.email = email;
        this.birthday = birthday;
        this.phoneNumber = phoneNumber;
        this.ageRange = ageRange;
        this.gender = gender;
    }

    public Profile getProfile() { return profile; }
    public String getEmail() { return email; }
    public String getBirthday() { return birthday; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getAgeRange() { return ageRange; }
    public String getGender() { return gender; }
}
