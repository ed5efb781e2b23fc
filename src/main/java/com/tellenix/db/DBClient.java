/*
 * Builds the HTTP clients used to reach one backend host. A single static OkHttpClient carries a
 * certificate pin and basic request logging. Each DBClient derives its own client from it, adding
 * a DNS lookup with a timeout, fixed connect, read and write timeouts, and an interceptor that
 * stamps a client-version header and optional Basic authorization on every request. newCall
 * resolves a relative path against the base URL kept in basicRequest and sends params either as a
 * form body or as query parameters. OBJECT_MAPPER is the shared Jackson configuration that other
 * classes use for JSON.
 */
package com.tellenix.db;

import android.os.AsyncTask;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.util.DebugToolingInitializerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class DBClient
{
   private final OkHttpClient okClient;
   private final Request basicRequest;

   private static final OkHttpClient theOkHttpClient = createOkHttpClient();
   /**
    * Unknown JSON properties are skipped rather than failing the read. A JSON null for a primitive
    * field fails the read instead of becoming 0 or false. Null fields are left out when writing.
    */
   public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true).setSerializationInclusion(JsonInclude.Include.NON_NULL);


   private static OkHttpClient createOkHttpClient()
   {
      // Connections to the pinned host succeed only if its certificate chain matches the pin;
      // other hosts are not pinned. BASIC logging records the request and response lines, not
      // headers or bodies.
      OkHttpClient.Builder builder = new OkHttpClient.Builder()
              .certificatePinner(new CertificatePinner.Builder()
                      .add("app.moneyapp.example", "sha256/9+vE1l5l/qcarNdvQrbTYoLqT2rVqckZAuVFNAPULDo=").build());
      // Logs network requests
      HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
      interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
      builder.addInterceptor(interceptor);
      return builder.build();
   }

   public static OkHttpClient getSharedOkHttpClient() {
      return theOkHttpClient;
   }

   public DBClient(final String protocolAndHost, final String clientVersionHeader, final String auth_username)
   {
      // newBuilder keeps the shared client's pinner, logging interceptor, connection pool and
      // dispatcher. These settings add to that copy without changing the shared instance.
      OkHttpClient.Builder builder = getSharedOkHttpClient().newBuilder().dns(new TimeoutDns(15, TimeUnit.SECONDS)).connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);
      new DebugToolingInitializerImpl().addNetworkInterceptorForInspection(builder);

      final String finalAuthEnc;
      if (auth_username!=null) {
         // The username is placed after the colon, so it fills the password half of the Basic
         // credential pair.
         String auth = "" + ":" + auth_username;
         finalAuthEnc = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
      }
      else {
         finalAuthEnc = null;
      }

      builder.addInterceptor(new Interceptor() {
         @Override
         public Response intercept(Chain chain) throws IOException {
            Request.Builder b = chain.request().newBuilder();
            // header replaces any existing X-Wave-Client value. addHeader appends, so a request
            // that already carries Authorization would send both values.
            b.header("X-Wave-Client", clientVersionHeader);
            if (finalAuthEnc!=null) b.addHeader("Authorization", "Basic " + finalAuthEnc);
            return chain.proceed(b.build());
         }
      });
      okClient = builder.build();
      // Holds only the base URL, and newCall copies it for each request. HttpUrl.parse returns
      // null for a malformed protocolAndHost, which makes this line throw.
      basicRequest = new Request.Builder().url(HttpUrl.parse(protocolAndHost)).build();
   }

   public OkHttpClient getOkHttpClient() {
      return okClient;
   }


   public Request getBasicRequest() {
      return basicRequest;
   }


   public static FormBody bodyFromParams(Map<String, String> params)
   {
      FormBody.Builder b = new FormBody.Builder();
      // A null map gives an empty body. Fields appear in the map's iteration order.
      if (params!=null) for(String key : params.keySet()) b.add(key, params.get(key));
      return b.build();
   }

   public static void addQueryParamsToUrl(HttpUrl.Builder b, Map<String, String> params)
   {
      if (params!=null) for(String key : params.keySet()) b.addQueryParameter(key, params.get(key));
   }

   /**
    * Runs the system resolver on AsyncTask's shared thread pool and waits at most the given time.
    * A stalled lookup therefore fails instead of blocking the caller for longer.
    */
   private static class TimeoutDns implements Dns {
      private long timeout;
      private TimeUnit unit;

      static {
         AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
              @Override
              public void run() {
                 // Unused
              }
         });
      }

      public TimeoutDns(long timeout, TimeUnit unit) {
         this.timeout = timeout;
         this.unit = unit;
      }

      @Override
      public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
         FutureTask<List<InetAddress>> task = new FutureTask<>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
               try {
                  return Dns.SYSTEM.lookup(hostname);
               } catch (UnknownHostException e) {
                  return null;
               }
            }
         });

         AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

         try {
            // A null list (the resolver reported an unknown host), an interruption, any other
            // resolver failure and the timeout all surface as UnknownHostException, the type a Dns
            // is declared to throw.
            List<InetAddress> inetAddresses = task.get(timeout, unit);
            if (inetAddresses == null) throw new UnknownHostException(hostname);
            return inetAddresses;
         } catch (InterruptedException e) {
            throw new UnknownHostException(hostname);
         } catch (ExecutionException e) {
            throw new UnknownHostException(hostname);
         } catch (TimeoutException e) {
            throw new UnknownHostException(hostname);
         }
      }
   }


   public Call newCall(final String mode, final String relative_path, Map<String, String> params)
   {
      // relative_path is resolved against the base URL like a link. With a base ending in /api/,
      // the path tx gives /api/tx, but with a base ending in /api it gives /tx.
      HttpUrl.Builder b = getBasicRequest().url().newBuilder(relative_path);
      Request.Builder br = getBasicRequest().newBuilder();

      // The comparison is exact: only "POST" sends a form body. Any other value, including "post",
      // becomes a GET with params in the query string.
      if (mode.equals("POST"))
      {
         br.url(b.build()).post(DBClient.bodyFromParams(params));
      }
      else
      {
         DBClient.addQueryParamsToUrl(b, params);
         br.url(b.build()).get();
      }

      return getOkHttpClient().newCall(br.build());
   }
}
