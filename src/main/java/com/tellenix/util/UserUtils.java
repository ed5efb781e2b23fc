/*
 * Reads fields from the single row of the users table: the user id, and whether the promo-code
 * entry option should be offered.
 */
package com.tellenix.util;

import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.TransactionUtil;

import java.math.BigDecimal;

public class UserUtils {

    /**
     * Returns 0 when the table is missing, and passes 0 as the default for a missing u_id.
     */
    public static long getUid(DB db) {
        DB.Table usersTable = db.tableWithName("users");
        if (usersTable != null) {
            return JsonUtil.getLong(usersTable.one(), "u_id", 0L);
        }
        return 0L;
    }

    public static boolean userSeesPromoCodeOption(DB db) {
        boolean hasNoPromoCredit = BigDecimal.ZERO.equals(TransactionUtil.getPromoSum(db));
        return JsonUtil.getBoolean(db.tableWithName("users").one(),
                "enter_promo_code_option_available") && hasNoPromoCredit;
    }
}
