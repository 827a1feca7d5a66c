/*
 * Holds one points transaction; deltas and remaining points come both as numbers and as S-suffixed
 * strings.
 */
package esa.co.za.models;

import android.support.annotation.Nullable;

import java.util.Date;

public class MyPointsTransactionModel {
    public Date date;
    public String pointsDeltaS;
    public int pointsDelta;
    public String source;
    public String reason;
    /**
     * Both redemption fields may be null.
     */
    @Nullable public Date dateRedeemed;
    @Nullable public Integer pointsRemaining;
    public String pointsRemainingS;
}
