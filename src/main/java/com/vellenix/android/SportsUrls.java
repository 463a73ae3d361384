/*
 * Builds sports section URLs and OkHttp GET requests from the configured sports API URL, falling
 * back to ServerConfig.getBaseUrl when that setting is blank. getSiteUrlOrDefault supplies the
 * URL, and resolveSiteUrl reduces it to a scheme and host. buildSectionUrl then appends a section
 * path plus the configured query with its token parameter removed. getApiToken reads the token,
 * and buildRequest adds it back as a query parameter and as headers. Parse errors are caught and
 * become an empty string or a fallback value rather than being thrown.
 */
package com.vellenix.android;

import okhttp3.Request;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SportsUrls {
   /** Orders paths so that the longest come first. */
   public static final class PathLengthComparator implements Comparator {
      @Override
      public final int compare(Object str, Object str2) {
         // Arguments are swapped, so "/formula1/proximo-gp" (20 chars) sorts before "/formula1"
         // (9); equal lengths compare as 0.
         return ComparisonsKt.compareValues(((String) str2).length(), ((String) str).length());
      }
   }

   public static final SportsUrls INSTANCE = new SportsUrls();

   private SportsUrls() {
   }

   private final String buildSectionUrl(Context context, String str) {
      String str2 = resolveSiteUrl(context);
      if (StringsKt.isBlank(str2)) {
         return "";
      }
      String strQueryWithoutToken = getQueryWithoutToken(context);
      String encodedQuery = StringsKt.trimEnd(str2, '/') + "/" + StringsKt.trimStart(str, '/');
      if (!StringsKt.isBlank(strQueryWithoutToken)) {
         encodedQuery = encodedQuery + "?" + strQueryWithoutToken;
      }
      return encodedQuery;
   }

   /**
    * Unlike buildSectionUrl, this joins to the base URL directly, with no root reduction and no
    * query.
    */
   private final String buildSiteUrl(String str) {
      String str2 = StringsKt.trimEnd(ServerConfig.getBaseUrl(), '/');
      return StringsKt.isBlank(str2) ? "" : str2 + "/" + StringsKt.trimStart(str, '/');
   }

   /**
    * Prefers a trimmed "token" parameter from the sports API URL; if that is absent or blank, or
    * reading it throws, the separately configured sports API token is returned.
    */
   public final String getApiToken(Context context) {
      Object objA;
      String sportsApiUrl = RemoteConfigSync.getSportsApiUrl(context, false, false);
      try {
         String queryParameter = Uri.parse(sportsApiUrl).getQueryParameter("token");
         objA = StringsKt.trim(queryParameter != null ? queryParameter : "").toString();
      } catch (Throwable th) {
         objA = ResultKt.createFailure(th);
      }
      Object obj = "";
      if (objA instanceof Result.Failure) {
            objA = obj;
      }
      String str = (String) objA;
      return StringsKt.isBlank(str) ? RemoteConfigSync.getSportsApiToken(context, false, false) : str;
   }

   /**
    * Rebuilds the query keeping every parameter except token (matched ignoring case), with
    * repeated values kept and re-encoded by Uri.Builder: "token=x&lang=pt&id=1&id=2" becomes
    * "lang=pt&id=1&id=2". No remaining parameters, or any error, gives "".
    */
   private final String getQueryWithoutToken(Context context) {
      Object objA;
      try {
         Uri uri = Uri.parse(RemoteConfigSync.getSportsApiUrl(context, false, false));
         Uri.Builder builder = new Uri.Builder();
         Collection collection = new ArrayList();
         for (Object obj : uri.getQueryParameterNames()) {
            if (!StringsKt.equals((String) obj, "token", true)) {
               collection.add(obj);
            }
         }
         for (String str : (List<String>) collection) {
            Iterator<String> it = uri.getQueryParameters(str).iterator();
            while (it.hasNext()) {
                  String key = it.next();
                  builder.appendQueryParameter(str, key);
            }
         }
         String encodedQuery = builder.build().getEncodedQuery();
         if (encodedQuery == null) {
            encodedQuery = "";
         }
         objA = StringsKt.trim(encodedQuery).toString();
      } catch (Throwable th) {
         objA = ResultKt.createFailure(th);
      }
      Object obj2 = "";
      if (!(objA instanceof Result.Failure)) {
          obj2 = objA;
      }
      return (String) obj2;
   }

   private final String resolveSiteUrl(Context context) {
      Object objA;
      Object obj = getSiteUrlOrDefault(context);
      Object obj2 = "";
      if (StringsKt.isBlank((String) obj)) {
            return "";
      }
      try {
         Uri uri = Uri.parse((String) obj);
         String scheme = uri.getScheme();
         if (scheme == null) {
            scheme = "";
         }
         String encodedAuthority = uri.getEncodedAuthority();
         if (encodedAuthority == null) {
            encodedAuthority = "";
         }
         // Without both a scheme and an authority the result stays "", e.g. for "host/path", which
         // has no scheme.
         if (!StringsKt.isBlank(scheme) && !StringsKt.isBlank(encodedAuthority)) {
            String encodedPath = uri.getEncodedPath();
            String strTrimEnd = StringsKt.trimEnd(encodedPath != null ? encodedPath : "", '/');
            // Strip a known section path (longest match first) to get the site root
            List listSortedWith = CollectionsKt.sortedWith(CollectionsKt.listOf(new String[]{"/jogos", "/ao-vivo", "/jogos-hoje", "/jogos-amanha", "/campeonatos", "/classification/brasileirao", "/classification/premier-league", "/basquete", "/nba", "/basketball", "/ufc", "/ufc-eventos", "/futsal", "/lnf", "/formula1", "/formula1/proximo", "/formula1/proximo-gp", "/formula1/calendario", "/formula1/gps", "/formula1/eventos", "/formula1/corridas", "/formula1/treinos", "/formula1/classificacoes", "/formula1/qualificacoes", "/formula1/sprints", "/formula1/hoje", "/formula1/proximos", "/formula1/rotas", "/f1", "/f1/proximo"}), new PathLengthComparator());
            Iterator it = listSortedWith.iterator();
            while (true) {
               if (!it.hasNext()) {
                  obj = null;
                  break;
               }
               obj = it.next();
               // Case-insensitive prefix test on whole path segments, so "/jogos2" is no
               // "/jogos". Longest-first order makes "/formula1/proximo-gp" win over
               // "/formula1/proximo" and "/formula1".
               if (StringsKt.startsWith(strTrimEnd + "/", obj + "/", true)) {
                  break;
               }
            }
            String str = (String) obj;
            if (str != null) {
               // The section starts the path, so nothing before it belongs to the root: for
               // "/formula1/gps/extra" the root is the bare host.
               strTrimEnd = "";
            } else if (!StringsKt.isBlank(strTrimEnd) && !Intrinsics.areEqual(strTrimEnd, "/")) {
               int iIndexOf$default = StringsKt.indexOf(strTrimEnd, '/', 0, false);
               if (iIndexOf$default > 0) {
                  String strSubstring = strTrimEnd.substring(0, iIndexOf$default);
                  Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                  strTrimEnd = strSubstring;
               } else {
                  strTrimEnd = "";
               }
            }
            obj2 = scheme + "://" + encodedAuthority + strTrimEnd;
         }
         objA = obj2;
      } catch (Throwable th) {
         objA = ResultKt.createFailure(th);
      }
      Object obj3 = "";
      if (!(objA instanceof Result.Failure)) {
          obj3 = objA;
      }
      return (String) obj3;
   }

   public final String getBasketballUrl(Context context) {
      return buildSectionUrl(context, "/basketball");
   }

   public final String getBasqueteUrl(Context context) {
      return buildSectionUrl(context, "/basquete");
   }

   public final String getF1NextUrl(Context context) {
      return buildSectionUrl(context, "/f1/proximo");
   }

   public final String getFormula1CalendarUrl(Context context) {
      return buildSectionUrl(context, "/formula1/calendario");
   }

   public final String getFormula1GpsUrl(Context context) {
      return buildSectionUrl(context, "/formula1/gps");
   }

   public final String getFormula1NextGpUrl(Context context) {
      return buildSectionUrl(context, "/formula1/proximo-gp");
   }

   public final String getFormula1NextUrl(Context context) {
      return buildSectionUrl(context, "/formula1/proximo");
   }

   public final String getFormula1Url(Context context) {
      return buildSectionUrl(context, "/formula1");
   }

   public final String getGamesUrl() {
      return buildSiteUrl("/jogos");
   }

   public final String getLiveUrl(Context context) {
      String siteUrlOrDefault = getSiteUrlOrDefault(context);
      Object objA = null;
      try {
         String encodedPath = Uri.parse(siteUrlOrDefault).getEncodedPath();
         String strTrim = StringsKt.trim(encodedPath != null ? encodedPath : "").toString();
         objA = (StringsKt.isBlank(strTrim) || Intrinsics.areEqual(strTrim, "/")) ? buildSectionUrl(context, "/jogos") : siteUrlOrDefault;
      } catch (Throwable th) {
         objA = ResultKt.createFailure(th);
      }
      SportsUrls sportsUrls = INSTANCE;
      if (objA instanceof Result.Failure) {
            objA = sportsUrls.buildSectionUrl(context, "/jogos");
      }
      return (String) objA;
   }

   public final String getNbaUrl(Context context) {
      return buildSectionUrl(context, "/nba");
   }

   public final String getTodayGamesUrl(Context context) {
      return buildSectionUrl(context, "/jogos-hoje");
   }

   public final String getUfcEventsUrl(Context context) {
      return buildSectionUrl(context, "/ufc-eventos");
   }

   public final String getUfcUrl(Context context) {
      return buildSectionUrl(context, "/ufc");
   }

   /**
    * With a non-blank API token, the URL gains token=<token> unless it already has a non-blank
    * token parameter, and the token is also sent as a Bearer Authorization header and as
    * X-API-Token. A URL that fails to parse is kept unchanged. Without a token, the URL is used as
    * given and no auth headers are sent.
    */
   public final Request buildRequest(Context context, String str) {
      Object objA;
      String str2 = str;
      Object obj = str2;
      String strGetApiToken = getApiToken(context);
      if (!StringsKt.isBlank(strGetApiToken)) {
         try {
            Uri uri = Uri.parse(str);
            String queryParameter = uri.getQueryParameter("token");
            objA = (queryParameter == null || StringsKt.isBlank(queryParameter)) ? uri.buildUpon().appendQueryParameter("token", strGetApiToken).build().toString() : str2;
        } catch (Throwable th) {
            objA = ResultKt.createFailure(th);
        }

          if (objA instanceof Result.Failure) {
               objA = obj;
          }
          obj = objA;
      }

      // OkHttp's url(String) throws IllegalArgumentException for text that is not an http or https
      // URL, and nothing here catches it.
      Request.Builder builderHeader = new Request.Builder().url((String) obj).get().header("Accept", "application/json").header("Cache-Control", "max-age=120");
      if (!StringsKt.isBlank(strGetApiToken)) {
         builderHeader.header("Authorization", "Bearer " + strGetApiToken);
         builderHeader.header("X-API-Token", strGetApiToken);
      }
      return builderHeader.build();
   }

   public final String normalizeUrl(Context context, String str) {
      String str2 = StringsKt.trim(str).toString();
      Object obj = "";
      if (StringsKt.isBlank(str2)) {
            return "";
      }
      String strReplace$default = StringsKt.replace(str2, " ", "%20", false);
      if (StringsKt.startsWith(strReplace$default, "https://", true) || StringsKt.startsWith(strReplace$default, "http://", true)) {
            return strReplace$default;
      }
      if (StringsKt.startsWith(strReplace$default, "//", false)) {
            return "https:" + strReplace$default;
      }
      String strResolveSiteUrl = resolveSiteUrl(context);
      if (!StringsKt.isBlank(strResolveSiteUrl)) {
            obj = StringsKt.trimEnd(strResolveSiteUrl, '/') + "/" + StringsKt.trimStart(strReplace$default, '/');
      }
      return (String) obj;
   }

   private final String getSiteUrlOrDefault(Context context) {
    // Only the sports API setting is trimmed; the base URL fallback is returned as it is.
    String siteUrl = StringsKt.trim(RemoteConfigSync.getSportsApiUrl(context, false, false)).toString();
    return StringsKt.isBlank(siteUrl) ? ServerConfig.getBaseUrl() : siteUrl;
   }
}
