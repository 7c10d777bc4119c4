package eu.telrivik.seduo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.telrivik.seduo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2097217;
  public static final String VERSION_NAME = "2.0.1";
  public static final String APP_STORE_APP_ID = "YOUR_APP_STORE_APP_ID";
  public static final String ANDROID_CODEPUSH_DEPLOYMENT_KEY = "";
  public static final String IOS_CODEPUSH_DEPLOYMENT_KEY = "";
  public static final String LOGS_EMAIL_RECIPIENT = "";
  public static final String ENV = "production";
  public static final String DOMAIN_URI = "https://www.portal-cz.example";
  public static final String DOMAIN_URI_PL = "https://www.portal-pl.example";
  public static final String DOMAIN_URI_HU = "https://www.portal-hu.example";
  public static final String DOMAIN_URI_SK = "https://www.portal-sk.example";
  public static final String DOMAIN_URI_FI = "https://portal-fi.example";
  public static final String GRAPHQL_URI_LMS = "https://lms.example/tenant/graphql/";
  public static final String GRAPHQL_URI_LMS_SK = "https://lms.example/tenantsk/graphql/";
  public static final String GRAPHQL_URI_LMS_FI = "https://lms.example/tenantfi/graphql/";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/0";
  public static final String FB_LOGIN_PROTOCOL_SCHEME = "fbYOUR_FB_APP_ID";
  public static final String FB_APP_ID = "YOUR_FB_APP_ID";
  public static final String ALLOW_ANONYMOUS_IOS = "false";
  public static final String ALLOW_B2C_IOS = "false";
}
