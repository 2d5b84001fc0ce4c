/*
 * A plain holder of public fields for a social user's profile; toBundle turns it into the Bundle
 * shape that MRGSSocial.setUserInfo(Bundle) reads.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import java.util.Locale;

public class MRGSSocialUserInfo {
    public String socialNetwork;
    public String userId;
    public String name;
    public String nick;
    public String avatarUrl;
    public int birthDateYear;
    public int birthDateMonth;
    public int birthDateDay;
    public String gender;
    public String accessToken;
    public String tokenSecret;
    public long expirationDate;

    Bundle toBundle() {
        Bundle result = new Bundle();

        // Every key is put even when its string field is null, so setUserInfo(Bundle) copies each
        // one.
        result.putString("social", socialNetwork);
        result.putString("userId", userId);
        result.putString("name", name);
        result.putString("nick", nick);
        result.putString("avatarUrl", avatarUrl);

        // Formats day/month/year without zero padding, using US digits. For example, day 5, month
        // 3, year 1990 gives "5/3/1990"; unset fields give "0/0/0".
        String birthDate = String.format(Locale.US, "%d/%d/%d",
                birthDateDay,
                birthDateMonth,
                birthDateYear);

        result.putString("birthDate", birthDate);

        result.putString("gender", gender);
        result.putString("accessToken", accessToken);
        result.putString("tokenSecret", tokenSecret);
        result.putLong("expirationDate", expirationDate);

        return result;
    }
}
