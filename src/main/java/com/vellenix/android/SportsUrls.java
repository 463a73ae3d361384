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

/**
 * Builds sports page URLs and API requests from the remotely configured sports API URL, falling
 * back to the server base URL when that is blank. URL builders return an empty string when no site
 * root can be resolved or parsing throws.
 */
public final class SportsUrls {
   /** Orders paths so that the longest come first. */
   public static final class PathLengthComparator implements Comparator {
      @Override
      public final int compare(Object str, Object str2) {
         // Arguments are swapped so longer strings sort first. Only equal lengths tie, and two
         // different strings of equal length cannot both prefix the same path, so the order among
         // ties never changes a match.
         return ComparisonsKt.compareValues(((String) str2).length(), ((String) str).length());
      }
   }

   public static final SportsUrls INSTANCE = new SportsUrls();

   private SportsUrls() {
   }

   private final String buildSectionUrl(Context context, String sectionPath) {
      String siteUrl = resolveSiteUrl(context);
      if (StringsKt.isBlank(siteUrl)) {
         return "";
      }
      String strQueryWithoutToken = getQueryWithoutToken(context);
      // Slashes are trimmed on both sides so exactly one separates root and section.
      String sectionUrl = StringsKt.trimEnd(siteUrl, '/') + "/" + StringsKt.trimStart(sectionPath, '/');
      if (!StringsKt.isBlank(strQueryWithoutToken)) {
         sectionUrl = sectionUrl + "?" + strQueryWithoutToken;
      }
      return sectionUrl;
   }

   /**
    * Uses only the server base URL. No configured API URL or query is involved, and no Context is
    * needed.
    */
   private final String buildSiteUrl(String path) {
      String baseUrl = StringsKt.trimEnd(ServerConfig.getBaseUrl(), '/');
      return StringsKt.isBlank(baseUrl) ? "" : baseUrl + "/" + StringsKt.trimStart(path, '/');
   }

   /**
    * Prefers the trimmed "token" query parameter of the configured API URL. If that is absent,
    * blank or unreadable, it uses the separately configured token.
    */
   public final String getApiToken(Context context) {
      Object tokenResult;
      String sportsApiUrl = RemoteConfigSync.getSportsApiUrl(context, false, false);
      try {
         // getQueryParameter throws for non-hierarchical URIs. The catch turns that into the
         // fallback token.
         String queryParameter = Uri.parse(sportsApiUrl).getQueryParameter("token");
         tokenResult = StringsKt.trim(queryParameter != null ? queryParameter : "").toString();
      } catch (Throwable th) {
         tokenResult = ResultKt.createFailure(th);
      }
      Object obj = "";
      if (tokenResult instanceof Result.Failure) {
            tokenResult = obj;
      }
      String token = (String) tokenResult;
      return StringsKt.isBlank(token) ? RemoteConfigSync.getSportsApiToken(context, false, false) : token;
   }

   /**
    * Rebuilds the configured URL's query without any token parameter, so section URLs never carry
    * it. Any failure yields "".
    */
   private final String getQueryWithoutToken(Context context) {
      Object queryResult;
      try {
         Uri uri = Uri.parse(RemoteConfigSync.getSportsApiUrl(context, false, false));
         Uri.Builder builder = new Uri.Builder();
         Collection keptNames = new ArrayList();
         for (Object obj : uri.getQueryParameterNames()) {
            // Case-insensitive, so "Token" or "TOKEN" is dropped too.
            if (!StringsKt.equals((String) obj, "token", true)) {
               keptNames.add(obj);
            }
         }
         // Every value of a repeated name is kept in order. Values come back decoded and the
         // builder re-encodes them.
         for (String name : (List<String>) keptNames) {
            Iterator<String> it = uri.getQueryParameters(name).iterator();
            while (it.hasNext()) {
                  String value = it.next();
                  builder.appendQueryParameter(name, value);
            }
         }
         String encodedQuery = builder.build().getEncodedQuery();
         if (encodedQuery == null) {
            encodedQuery = "";
         }
         queryResult = StringsKt.trim(encodedQuery).toString();
      } catch (Throwable th) {
         queryResult = ResultKt.createFailure(th);
      }
      Object query = "";
      if (!(queryResult instanceof Result.Failure)) {
          query = queryResult;
      }
      return (String) query;
   }

   private final String resolveSiteUrl(Context context) {
      Object objA;
      Object matchedSection = getSiteUrlOrDefault(context);
      Object siteRoot = "";
      if (StringsKt.isBlank((String) matchedSection)) {
            return "";
      }
      try {
         Uri uri = Uri.parse((String) matchedSection);
         String scheme = uri.getScheme();
         if (scheme == null) {
            scheme = "";
         }
         String encodedAuthority = uri.getEncodedAuthority();
         if (encodedAuthority == null) {
            encodedAuthority = "";
         }
         if (!StringsKt.isBlank(scheme) && !StringsKt.isBlank(encodedAuthority)) {
            String encodedPath = uri.getEncodedPath();
            // Trailing slashes are removed first so "/nba/" still matches "/nba".
            String path = StringsKt.trimEnd(encodedPath != null ? encodedPath : "", '/');
            // Strip a known section path (longest match first) to get the site root
            List sectionPathsLongestFirst = CollectionsKt.sortedWith(CollectionsKt.listOf(new String[]{"/jogos", "/ao-vivo", "/jogos-hoje", "/jogos-amanha", "/campeonatos", "/classification/brasileirao", "/classification/premier-league", "/basquete", "/nba", "/basketball", "/ufc", "/ufc-eventos", "/futsal", "/lnf", "/formula1", "/formula1/proximo", "/formula1/proximo-gp", "/formula1/calendario", "/formula1/gps", "/formula1/eventos", "/formula1/corridas", "/formula1/treinos", "/formula1/classificacoes", "/formula1/qualificacoes", "/formula1/sprints", "/formula1/hoje", "/formula1/proximos", "/formula1/rotas", "/f1", "/f1/proximo"}), new PathLengthComparator());
            Iterator it = sectionPathsLongestFirst.iterator();
            while (true) {
               if (!it.hasNext()) {
                  matchedSection = null;
                  break;
               }
               matchedSection = it.next();
               // Case-insensitive prefix test on whole path segments, so "/jogos2" is no
               // "/jogos". Longest-first order makes "/formula1/proximo-gp" win over
               // "/formula1/proximo" and "/formula1".
               if (StringsKt.startsWith(path + "/", matchedSection + "/", true)) {
                  break;
               }
            }
            String str = (String) matchedSection;
            if (str != null) {
               // The section starts the path, so nothing before it belongs to the root: for
               // "/formula1/gps/extra" the root is the bare host.
               path = "";
            } else if (!StringsKt.isBlank(path) && !Intrinsics.areEqual(path, "/")) {
               // With an authority present, a non-empty path starts with "/", so the index is 0
               // and the whole unknown path is dropped.
               int slashIndex = StringsKt.indexOf(path, '/', 0, false);
               if (slashIndex > 0) {
                  String strSubstring = path.substring(0, slashIndex);
                  Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                  path = strSubstring;
               } else {
                  path = "";
               }
            }
            siteRoot = scheme + "://" + encodedAuthority + path;
         }
         objA = siteRoot;
      } catch (Throwable th) {
         objA = ResultKt.createFailure(th);
      }
      Object result = "";
      if (!(objA instanceof Result.Failure)) {
          result = objA;
      }
      return (String) result;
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

   /**
    * If the configured URL has no path beyond "/", the games section is used. Otherwise the
    * configured URL is returned as is. Parse failures also fall back to the games section.
    */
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
    * Adds the API token as a query parameter and as headers, but only when a non-blank token
    * exists. If the URL cannot be parsed, it is requested unchanged.
    */
   public final Request buildRequest(Context context, String url) {
      Object objA;
      String originalUrl = url;
      Object requestUrl = originalUrl;
      String token = getApiToken(context);
      if (!StringsKt.isBlank(token)) {
         try {
            Uri uri = Uri.parse(url);
            String queryParameter = uri.getQueryParameter("token");
            // A non-blank token already in the URL is kept. A present but blank one stays, and a
            // second token parameter is appended.
            objA = (queryParameter == null || StringsKt.isBlank(queryParameter)) ? uri.buildUpon().appendQueryParameter("token", token).build().toString() : originalUrl;
        } catch (Throwable th) {
            objA = ResultKt.createFailure(th);
        }

          if (objA instanceof Result.Failure) {
               objA = requestUrl;
          }
          requestUrl = objA;
      }

      // Responses may be cached for up to 120 seconds.
      Request.Builder requestBuilder = new Request.Builder().url((String) requestUrl).get().header("Accept", "application/json").header("Cache-Control", "max-age=120");
      if (!StringsKt.isBlank(token)) {
         requestBuilder.header("Authorization", "Bearer " + token);
         requestBuilder.header("X-API-Token", token);
      }
      return requestBuilder.build();
   }

   /**
    * Turns a possibly relative link into an absolute one. Blank input, or a relative link with no
    * resolvable site root, yields "".
    */
   public final String normalizeUrl(Context context, String str) {
      String trimmed = StringsKt.trim(str).toString();
      Object absoluteUrl = "";
      if (StringsKt.isBlank(trimmed)) {
            return "";
      }
      // Only spaces are percent-encoded. Other characters pass through.
      String spaceEncoded = StringsKt.replace(trimmed, " ", "%20", false);
      if (StringsKt.startsWith(spaceEncoded, "https://", true) || StringsKt.startsWith(spaceEncoded, "http://", true)) {
            return spaceEncoded;
      }
      // Protocol-relative links are forced to https.
      if (StringsKt.startsWith(spaceEncoded, "//", false)) {
            return "https:" + spaceEncoded;
      }
      String strResolveSiteUrl = resolveSiteUrl(context);
      if (!StringsKt.isBlank(strResolveSiteUrl)) {
            absoluteUrl = StringsKt.trimEnd(strResolveSiteUrl, '/') + "/" + StringsKt.trimStart(spaceEncoded, '/');
      }
      return (String) absoluteUrl;
   }

   /**
    * The configured URL is trimmed before the blank check. The base URL fallback is returned
    * untrimmed.
    */
   private final String getSiteUrlOrDefault(Context context) {
    String siteUrl = StringsKt.trim(RemoteConfigSync.getSportsApiUrl(context, false, false)).toString();
    return StringsKt.isBlank(siteUrl) ? ServerConfig.getBaseUrl() : siteUrl;
   }
}
