/*
 * Immutable transaction record with a builder, plus a helper that stores a transaction created on
 * the device. createLocalTx fills a Builder and serializes the result with DBClient.OBJECT_MAPPER.
 * It then reparses the JSON text into a one-element json-simple array and passes it to the txdata
 * table's mergeResult. Amount is a nested value whose builder sets only the amount. Jackson writes
 * the public fields, so their names become the JSON keys.
 */
package com.tellenix.db;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.math.BigDecimal;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class TXData {
   public final long ufid;
   public final Date when_created;
   public final Date when_updated;
   public final Date when_status_changed;
   public final String title;
   public final String description;
   public final Amount me;
   public final Amount them;
   public final Amount commission;
   public final Amount me_balance;
   public final Amount commission_balance;
   public final String icon_uri;
   public final String description_color;
   public final boolean is_processing;

   public TXData(long ufid, Date when_created, Date when_updated, Date when_status_changed, String title, String description, Amount me, Amount them, Amount commission, Amount me_balance, Amount commission_balance, String icon_uri, String description_color, boolean is_processing) {
      this.ufid = ufid;
      this.when_created = when_created;
      this.when_updated = when_updated;
      this.when_status_changed = when_status_changed;
      this.title = title;
      this.description = description;
      this.me = me;
      this.them = them;
      this.commission = commission;
      this.me_balance = me_balance;
      this.commission_balance = commission_balance;
      this.icon_uri = icon_uri;
      this.description_color = description_color;
      this.is_processing = is_processing;
   }

   public static void createLocalTx(DB db, long ufid, Date when, Date when_status_changed, BigDecimal amount, String title, String description, boolean is_processing, boolean withIcon) {
      DB.Table txtable = db.tableWithName("txdata");
      // The icon is either a fixed URI or null. A null value is omitted from the JSON because the
      // mapper skips nulls.
      String icon_uri = (withIcon?"http://www.moneyapp.example/img/icon_cash":null);
      // date is applied before whenStatusChanged because date overwrites all three timestamps; in
      // the reverse order the status-change time would be lost. Fields not set here, such as them
      // and commission, stay null and are left out of the JSON. A null title is likewise omitted.
      TXData t = new Builder().ufid(ufid).date(when).whenStatusChanged(when_status_changed).title(title).description(description).isProcessing(is_processing).iconURI(icon_uri).me(new Amount.Builder().amount(amount).create()).create();
      try
      {
         String s = DBClient.OBJECT_MAPPER.writeValueAsString(t);
         Log.d("TX", "Insert txdata "+s);
         JSONArray jr = new JSONArray();
         // The JSON text is parsed back into json-simple objects because mergeResult takes a
         // JSONArray. The single transaction is wrapped as an array of one.
         jr.add(JSONValue.parse(s));
         txtable.mergeResult(jr); //does insert or update
      }
      catch (JsonProcessingException e)
      {
         // On a serialization failure the stack trace is printed and nothing is written to the
         // table.
         e.printStackTrace();
      }
   }

   public static class Amount {
      /**
       * Writes the amount as a JSON string built by BigDecimal.toString. For example, 12.50 is
       * stored as "12.50", keeping its scale, rather than as a JSON number.
       */
      @JsonSerialize(using = ToStringSerializer.class)
      public final BigDecimal amount;
      public final String country;
      public final String prefix;
      public final String color;

      public static class Builder
      {
         /**
          * Amounts start at zero. country, prefix and color have no setter here, so every Amount
          * this builder creates has them null.
          */
         private BigDecimal amount = BigDecimal.ZERO;
         private String country = null;
         private String prefix = null;
         private String color = null;

         public Amount create()
         {
            return new Amount(amount, country, prefix, color);
         }

         public Builder amount(BigDecimal am)
         {
            amount=am;
            return this;
         }
      }

      public Amount(BigDecimal amount, String country, String prefix, String color) {
         this.amount = amount;
         this.country = country;
         this.prefix = prefix;
         this.color = color;
      }
   }

   public static class Builder
   {
      private long ufid;
      /**
       * Timestamps default to the builder's creation time, title to "Transaction" and me to a zero
       * Amount. ufid defaults to 0 and the remaining fields to null or false.
       */
      private Date when_created = new Date();
      private Date when_updated = new Date();
      private Date when_status_changed = new Date();
      private String title = "Transaction";
      private String description;
      private Amount me = new Amount.Builder().create();
      private Amount them;
      private Amount commission;
      private Amount meBalance;
      private Amount commissionBalance;
      private String iconURI;
      private String descriptionColor;
      private boolean isProcessing;

      public TXData create()
      {
         return new TXData(ufid, when_created, when_updated, when_status_changed, title, description, me, them, commission, meBalance, commissionBalance, iconURI, descriptionColor, isProcessing);
      }

      public Builder ufid(long ufid)
      {
         this.ufid = ufid;
         return this;
      }

      public Builder date(Date when)
      {
         // Sets created, updated and status-changed to the same Date instance. Call
         // whenStatusChanged afterwards to give that one a different value.
         this.when_status_changed = this.when_updated = this.when_created = when;
         return this;
      }

      public Builder whenStatusChanged(Date when_status_changed)
      {
         this.when_status_changed = when_status_changed;
         return this;
      }

      public Builder title(String title)
      {
         this.title = title;
         return this;
      }

      public Builder description(String description)
      {
         this.description = description;
         return this;
      }

      public Builder me(Amount me)
      {
         this.me = me;
         return this;
      }

      public Builder iconURI(String iconURI)
      {
         this.iconURI = iconURI;
         return this;
      }

      public Builder isProcessing(boolean isProcessing)
      {
         this.isProcessing = isProcessing;
         return this;
      }
   }
}
