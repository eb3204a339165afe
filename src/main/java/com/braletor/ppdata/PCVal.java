/*
 * Holds the key strings the payload code uses: a private key constant, a Base64 public key
 * constant, and an encoded key that is restored by swapping characters.
 */
package com.braletor.ppdata;

public class PCVal {
    public static final String pk = "YOUR_RSA_PRIVATE_KEY";
    public static final String ppk = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCFZWZAngOhXPgG5EdXCoebukIrncBOOw654oo5i7CwFZnE9bD92HB4RsAMV7o3JTjma4+nsjMO+HOGK0LtHf9pwblCljdTi3Z3jLkl6YxXr+Ye1THL3S0G8l2kY3GYk1ZjHcrFCklN03BsFLfF5K/m4RAFsV+aOZtXc5BhcGx2OwIDAQAB";

    private static final String base64EncodedPublicKey = "#II[Ij@N[gkqhkiG9w0[@Q]F@@O(@Q8@#II[(gK(@Q]@i7OSjrRj)7c5LSrKrp]p0jOjT)FuLThqN7oqzOn3Jf7Nmo0@w4RPTmIkpGb(9bOb)abNx670y(p93kT*Ttea@bZPIj94YSN*TR4#Sc8ldoNuj()8PYWz)9#uRV0)+dUlr@*(K7Ur[#PeGTgbn7WIL]]bgWYUU4uwcRj5Hlck4Ndw6Z6Lg)KLqzlq1KQ9HG868)u(LF*kkfFSNQGzGrIeL7KN@W(VobS)jhu58PvYec3j[VnkZktl8co*efz4*oFY##J]l1dU#upZJU#S@f]NoPptihx3)#LF5RjeFPglT*dJ+Tzh96pLx7WHP2zVlwSuQbcr7dp]6swV7rki0Om6FQI)@Q@[";

    /**
     * Swaps each marker character for a letter, for example '#' becomes 'M' and '[' becomes 'B';
     * '[', '(', ')' and '*' are escaped because replaceAll takes a regular expression.
     */
    public static String getEPK() {
        String key = base64EncodedPublicKey.replaceAll("#",  "M").replaceAll("@",  "A").replaceAll("\\*",  "X");
        key = key.replaceAll("\\[",  "B").replaceAll("]",  "E");
        key = key.replaceAll("\\(",  "C").replaceAll("\\)",  "D");
        return key;
    }

}
