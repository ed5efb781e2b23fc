/*
 * Builds a snapshot of the device contact book (counts, plus SHA-256 hashes of digit-only phone
 * numbers) and posts it through `PhoneSignatureUpdateService` when the user's profile has
 * `send_signature` set. `recordSignatureIfNeeded` queues the work on a single background thread
 * and returns at once. The queued task reads the profile, checks the READ_CONTACTS permission,
 * gathers figures through `SignatureContactUtil`, and sends the result. After one 2xx response,
 * later calls on the same instance do nothing.
 */
package com.tellenix.remit.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.tellenix.api.PhoneSignatureUpdateService;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.Assertions;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;

public class PhoneSignatureRecorder
{
    private static final String TAG = "PhoneSignatureRecorder";

    /**
     * A single thread keeps runs sequential, so sentAlready is only read and written on that
     * thread.
     */
    private final ExecutorService backgroundThread = Executors.newSingleThreadExecutor();
    private final PhoneSignatureUpdateService updateService;
    private final DB db;
    /**
     * Held only in memory, so a new instance sends again.
     */
    private boolean sentAlready = false;

    public PhoneSignatureRecorder(DB db)
    {
        this.db = db;
        // The service is created through the API provider of the given DB.
        this.updateService = db.getApiServiceProvider().create(PhoneSignatureUpdateService.class);
    }

    public void recordSignatureIfNeeded(final Context context)
    {
        Runnable recorder = new Runnable()
        {
            @Override
            public void run()
            {
                // The profile is read on each run, so a change to `send_signature` takes effect on
                // the next call.
                JSONObject profile = db.tableWithName("users").one();
                boolean sendSignaturePreference = JsonUtil.getBoolean(profile, "send_signature");
                if (sentAlready || !sendSignaturePreference) {
                    return;
                }
                PhoneSignatureUpdateService.PhoneSignature signature = new PhoneSignatureUpdateService.PhoneSignature();
                signature.allowedAccess = getAllowedAccess(context);
                // Without the permission only `allowedAccess` = false is set, and every contact
                // field keeps its default.
                if (signature.allowedAccess)
                {
                    final ContentResolver contentResolver = context.getContentResolver();
                    signature.contactCount = SignatureContactUtil.getNumberOfContacts(contentResolver);
                    signature.contactSourceCount = SignatureContactUtil.getContactAccounts(contentResolver).size();
                    // The same numbers in three orders give separate hashes: by name, by row
                    // `_ID`, and by name restricted to names after 'M'.
                    signature.hashes = getHashes(SignatureContactUtil.getPhoneNumbersAlphabetically(contentResolver), SignatureContactUtil.getPhoneNumbersChronologically(contentResolver), SignatureContactUtil.getPhoneNumbersAfterM(contentResolver));
                    signature.oldestContactDate = null;
                    signature.youngestContactDate = null;
                }
                try
                {
                    // A non-2xx response or an IOException leaves sentAlready false, so the next
                    // call tries again.
                    int statusCode = updateService.sendSignature(signature).execute().code();
                    if(statusCode >= 200 && statusCode < 300)
                    {
                        Log.i(TAG, "Successfully added phone signature");
                        sentAlready=true;
                    }
                    else
                    {
                        Log.e(TAG, "Failed to add phone signature ");
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error sending signature", e);
                }
            }
        };
        backgroundThread.execute(Assertions.wrapProdSafe(recorder));
    }

    private boolean getAllowedAccess(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Always fills the same four keys; a key's value is null when its list holds fewer than five
     * numbers or SHA-256 is unavailable.
     */
    private Map<String, String> getHashes(List<String> alphabeticallySortedNumbers, List<String> chronologicallySortedNumbers, List<String> numbersAfterM)
    {
        Map<String, String> hashes = new HashMap<>();
        String firstFiveChronological = hashFirstFive(chronologicallySortedNumbers);
        hashes.put("first_five_chronological", firstFiveChronological);
        String firstFiveAlphabetical = hashFirstFive(alphabeticallySortedNumbers);
        hashes.put("first_five_alphabetical", firstFiveAlphabetical);
        String lastFiveAlphabetical = hashLastFive(alphabeticallySortedNumbers);
        hashes.put("last_five_alphabetical", lastFiveAlphabetical);
        String firstFiveAfterM = hashFirstFive(numbersAfterM);
        hashes.put("first_five_after_m", firstFiveAfterM);

        return hashes;
    }

    /**
     * Takes the last five in reverse. For a list ending v, w, x, y, z it hashes z, y, x, w, v, and
     * because the digest covers them in order, this differs from hashing v through z.
     */
    private String hashLastFive(List<String> sortedNumbers)
    {
        if (sortedNumbers.size() < 5)
        {
            return null;
        }
        List<String> lastFive = new ArrayList<>();
        for (int i = 0; i < 5; i++)
        {
            lastFive.add(sortedNumbers.get(sortedNumbers.size() - 1 - i));
        }
        return hashAndEncodeNumbers(lastFive);
    }

    /**
     * Hashes the first five in list order; a `subList` view is enough because it is only read.
     */
    private String hashFirstFive(List<String> sortedNumbers)
    {
        if (sortedNumbers.size() < 5)
        {
            return null;
        }
        return hashAndEncodeNumbers(sortedNumbers.subList(0, 5));
    }

    /**
     * `NO_WRAP` keeps the output on one line. A 32-byte SHA-256 digest becomes 44 Base64
     * characters.
     */
    private String hashAndEncodeNumbers(List<String> numbers)
    {
        byte[] hashedNumbers = hashNumbers(numbers);
        if (hashedNumbers == null)
        {
            return null;
        }
        byte[] encoded = Base64.encode(hashedNumbers, Base64.NO_WRAP);
        return new String(encoded, Charset.forName("US-ASCII"));
    }

    /**
     * Feeds each number's bytes into one digest in list order with no separator, so the result is
     * the hash of the concatenation. Returns null only if the platform lacks SHA-256.
     */
    private byte[] hashNumbers(List<String> numbers)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Phone does not have SHA-256 implementation! unable to hash", e);
            return null;
        }
        for (String number : numbers)
        {
            digest.update(number.getBytes());
        }
        return digest.digest();
    }
}
