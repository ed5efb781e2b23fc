/*
 * Abstract description of a local database schema. Subclasses list each version's tables with
 * their primary keys, and the version given at construction selects which list getTables and
 * getTablePK read. migrate does nothing unless overridden.
 */
package com.tellenix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

abstract public class DBStructure
{
   private int dbversion;

   abstract public String getClientVersion();

   public void migrate(SQLiteDatabase db, int dbversion_old, int dbversion_new) {
   }

   //Return a list of String[2]... tablename, pk
   abstract public String[][] tablesAndKeysForVersion(int version);

   public int getDBVersion()
   {
      return this.dbversion;
   }

   public String getTablePK(String tablename)
   {
      // Linear scan by exact name; returns null when the table is not in the current version's
      // list.
      String[][] tables = tablesAndKeysForVersion(this.dbversion);
      for (int i=0; i<tables.length; i++)
      {
         if (tables[i][0].equals(tablename))
            return tables[i][1];
      }
      return null;
   }

   public String[][] getTables()
   {
      return tablesAndKeysForVersion(dbversion);
   }

   public DBStructure(Context context,int dbversion)
   {
      this.dbversion=dbversion;
   }

   abstract public void onForceLogOut(Context context, DB db);
}
