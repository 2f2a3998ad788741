/*
 * Implements the ApiClient interface as synchronous HTTP calls to one fixed remote service, each
 * method tied to a single endpoint and built from the same few steps. The constructor prepares one
 * RestTemplate with a request factory from Config and exactly four message converters. Every
 * method afterwards goes through that shared template, or through whatever template
 * setRestTemplate installed later. Read-style methods send a GET whose query string is filled from
 * a map of named URI template variables. Write-style methods send a request object as the body of
 * a POST or PUT. Each method asks for JSON in the Accept header and returns the decoded response
 * body, leaving status handling to the template's error handler.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;

import com.dalmevik.pasnl.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Every method builds its URL, headers and variable map afresh on each call, so calls share no
 * per-request state; only the template field is shared across them.
 */
public final class ApiClient_ implements ApiClient{
   /**
    * The one template all calls go through. It is created and configured in the constructor and
    * may be swapped by setRestTemplate.
    */
   private RestTemplate restTemplate;
   private String rootUrl = "";
   public ApiClient_(Context context) {
      restTemplate = new RestTemplate();
      // The request factory is set before any request is made, so every call from this client uses
      // the connection settings that Config.localRequestFactory supplies.
      restTemplate.setRequestFactory(Config.localRequestFactory());
      // getMessageConverters returns the template's live list, so clearing it removes Spring's
      // default converters and the following adds define the complete set this client can read and
      // write.
      restTemplate.getMessageConverters().clear();
      // RestTemplate tries converters in list order and uses the first one that accepts the type.
      // Form maps (the empty body of the email calls), byte arrays and strings are taken by the
      // first three, and other types, such as the request and response classes here, are left to
      // the last converter.
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
      restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
      restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
      restTemplate.getMessageConverters().add(new PasNLHttpMessageConverter());
   }
   /**
    * Returns the shared template itself, so callers that change its converters or factory affect
    * every later call made through this client.
    */
   @Override
   public RestTemplate getRestTemplate() {
      return restTemplate;
   }
   /**
    * Replaces the shared template for all later calls. The new template is used as given; the
    * constructor's request factory and converter list are not applied to it.
    */
   @Override
   public void setRestTemplate(RestTemplate restTemplate) {
      this.restTemplate = restTemplate;
   }
   /**
    * Pattern shared by every GET below: build an Accept header for JSON only, wrap it in a
    * body-less HttpEntity, put each placeholder's value into a map under the name used in braces,
    * and let exchange expand the template and decode the reply. Placeholders are matched by name,
    * not by position, and case must match exactly, so deviceId here and deviceid elsewhere are
    * different keys.
    */
   @Override
   public  BootstrapcacheResponse bootstrapCache(String deviceId) {
      String url = "https://api.cardwallet.example/api/v2/bootstrapcache/index?deviceId={deviceId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      // parseMediaType turns the literal into a MediaType. Since it is the only entry, JSON is the
      // one format listed in the Accept header.
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      // The entity carries headers only, so the GET is sent without content.
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("deviceId", deviceId);
      // getBody returns the decoded response, or null if the reply had no body. With the default
      // error handler, a 4xx or 5xx status throws inside exchange, so server errors reach the
      // caller as exceptions rather than as null.
      return restTemplate.exchange(url, HttpMethod.GET, entity, BootstrapcacheResponse.class, urlVariables).getBody();
   }
   /**
    * Shares its endpoint with fetchUserCards; the literal allcards=true is what distinguishes the
    * two, and the reply is decoded as CardIdeaListResponse. The imei argument fills the
    * placeholder named imei, which is sent as the query parameter deviceid.
    */
   @Override
   public  CardIdeaListResponse fetchAllCards(String imei) {
      String url = "https://api.cardwallet.example/api/v2/card/list?deviceid={imei}&allcards=true";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardIdeaListResponse.class, urlVariables).getBody();
   }
   /**
    * Same list endpoint, narrowed by basecardid instead of the allcards flag. The long is boxed
    * and turned into text when the template is expanded, so basecardid 42 becomes basecardid=42 in
    * the query.
    */
   @Override
   public  CardIdeaListResponse fetchSubCards(String imei, long basecardid) {
      String url = "https://api.cardwallet.example/api/v2/card/list?deviceid={imei}&basecardid={basecardid}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      urlVariables.put("basecardid", basecardid);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardIdeaListResponse.class, urlVariables).getBody();
   }
   /**
    * Values are looked up by name during expansion, so the order of the put calls does not matter.
    * categoryId fills the first placeholder even though password is put into the map first.
    */
   @Override
   public  CardApiTokenResponse getCardToken(String categoryId, String barcode, String password, String deviceId) {
      String url = "https://api.cardwallet.example/api/v2/card/token?categoryId={categoryId}&barcode={barcode}&password={password}&deviceId={deviceId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("password", password);
      urlVariables.put("barcode", barcode);
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardApiTokenResponse.class, urlVariables).getBody();
   }
   /**
    * Same list endpoint as fetchAllCards but with allcards=false, and the reply is decoded as
    * CardListResponse rather than CardIdeaListResponse.
    */
   @Override
   public  CardListResponse fetchUserCards(String imei) {
      String url = "https://api.cardwallet.example/api/v2/card/list?deviceid={imei}&allcards=false";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardListResponse.class, urlVariables).getBody();
   }
   /**
    * Takes the same single device value as the list calls, under the placeholder imei sent as
    * deviceid.
    */
   @Override
   public  ExpiredResponse fetchExpiredCards(String imei) {
      String url = "https://api.cardwallet.example/api/v2/card/expired?deviceid={imei}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      return restTemplate.exchange(url, HttpMethod.GET, entity, ExpiredResponse.class, urlVariables).getBody();
   }
   /**
    * The int arguments are boxed into the map and expanded as decimal text; for example,
    * categoryId 7 and imageWidth 480 give categoryId=7 and imageWidth=480. includeDetails is fixed
    * to true in the template, and the reply is decoded straight into an array of Message.
    */
   @Override
   public  Message[] fetchCardMessages(int categoryId, int imageWidth, String deviceId) {
      String url = "https://api.cardwallet.example/api/v2/message/list/?categoryId={categoryId}&includeDetails=true&imageWidth={imageWidth}&deviceId={deviceId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imageWidth", imageWidth);
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Message[].class, urlVariables).getBody();
   }
   /**
    * Six placeholders, each with its own map entry. The two dates are passed through as the
    * caller's strings, since this method does no date handling itself.
    */
   @Override
   public  CardTransactionListResponse fetchTransactions(String barcode, String datefrom, String dateuntil, int categoryId, String deviceId, String token) {
      String url = "https://api.cardwallet.example/api/v2/card/transactions?barcode={barcode}&datefrom={datefrom}&dateuntil={dateuntil}&categoryId={categoryId}&deviceId={deviceId}&token={token}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("datefrom", datefrom);
      urlVariables.put("barcode", barcode);
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("dateuntil", dateuntil);
      urlVariables.put("categoryId", categoryId);
      urlVariables.put("token", token);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardTransactionListResponse.class, urlVariables).getBody();
   }
   /**
    * Same message list path as fetchCardMessages, but without a categoryId parameter.
    */
   @Override
   public  Message[] fetchAllMessages(String deviceId, int imageWidth) {
      String url = "https://api.cardwallet.example/api/v2/message/list/?deviceId={deviceId}&includeDetails=true&imageWidth={imageWidth}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imageWidth", imageWidth);
      urlVariables.put("deviceId", deviceId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Message[].class, urlVariables).getBody();
   }
   /**
    * Returns a single Message, not an array. The couponId argument is put under the placeholder
    * couponId, which the template sends as the messageId parameter of the message detail path.
    */
   @Override
   public  Message fetchCoupon(int couponId) {
      String url = "https://api.cardwallet.example/api/v2/message/detail/?messageId={couponId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("couponId", couponId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Message.class, urlVariables).getBody();
   }
   /**
    * Has no placeholders, so it uses the exchange overload without a variable map. Adding a
    * parameter to the URL would mean switching to the overload that takes one.
    */
   @Override
   public  VersionCurrentResponse versionCurrent() {
      String url = "https://api.cardwallet.example/api/v2/version/current";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      return restTemplate.exchange(url, HttpMethod.GET, entity, VersionCurrentResponse.class).getBody();
   }
   /**
    * Differs from cardPreRegistration only in the path; both take a categoryId and decode a
    * CardRegistrationResponse.
    */
   @Override
   public  CardRegistrationResponse cardPostRegistration(int categoryId) {
      String url = "https://api.cardwallet.example/api/v2/card/postregistration?categoryId={categoryId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardRegistrationResponse.class, urlVariables).getBody();
   }
   /**
    * Pre-registration counterpart of cardPostRegistration, with the same parameter and reply type.
    */
   @Override
   public  CardRegistrationResponse cardPreRegistration(int categoryId) {
      String url = "https://api.cardwallet.example/api/v2/card/preregistration?categoryId={categoryId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardRegistrationResponse.class, urlVariables).getBody();
   }
   /**
    * Sends barcode and categoryId as query parameters; the int categoryId is expanded as decimal
    * text like the other int placeholders.
    */
   @Override
   public  CardCheckResponse cardCheck(String barcode, int categoryId) {
      String url = "https://api.cardwallet.example/api/v2/card/check?barcode={barcode}&categoryId={categoryId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("barcode", barcode);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardCheckResponse.class, urlVariables).getBody();
   }
   /**
    * Like versionCurrent, it takes no arguments and uses the exchange overload without variables.
    */
   @Override
   public  HelpResponse fetchHelp() {
      String url = "https://api.cardwallet.example/api/v2/page/helplist";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      return restTemplate.exchange(url, HttpMethod.GET, entity, HelpResponse.class).getBody();
   }
   /**
    * Both identifiers go into the query. What counts as valid is left to the fields of the
    * returned AccountValidResponse.
    */
   @Override
   public  AccountValidResponse validateAccount(String deviceId, String accountId) {
      String url = "https://api.cardwallet.example/api/v2/account/valid?deviceId={deviceId}&accountId={accountId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("accountId", accountId);
      urlVariables.put("deviceId", deviceId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, AccountValidResponse.class, urlVariables).getBody();
   }
   /**
    * Needs a token alongside barcode, categoryId and deviceId. fetchTransactions sends these same
    * four names plus the date range.
    */
   @Override
   public  CardBalanceResponse fetchCardBalance(String barcode, int categoryId, String deviceId, String token) {
      String url = "https://api.cardwallet.example/api/v2/card/balance?barcode={barcode}&categoryId={categoryId}&deviceId={deviceId}&token={token}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("barcode", barcode);
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("categoryId", categoryId);
      urlVariables.put("token", token);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardBalanceResponse.class, urlVariables).getBody();
   }
   /**
    * cardLogin and cardPollLogin send identical parameters and decode the same CardLoginResponse;
    * only the endpoint path differs.
    */
   @Override
   public  CardLoginResponse cardLogin(int categoryId, String deviceId) {
      String url = "https://api.cardwallet.example/api/v2/card/login?categoryId={categoryId}&deviceId={deviceId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardLoginResponse.class, urlVariables).getBody();
   }
   /**
    * Same request shape as cardLogin against the polling path. Each call is a single request, so
    * any repetition and its interval are up to the caller.
    */
   @Override
   public  CardLoginResponse cardPollLogin(int categoryId, String deviceId) {
      String url = "https://api.cardwallet.example/api/v2/card/polllogin?categoryId={categoryId}&deviceId={deviceId}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardLoginResponse.class, urlVariables).getBody();
   }
   /**
    * Here the placeholder is deviceid in lower case, matching the argument name; the map key must
    * keep that exact spelling.
    */
   @Override
   public  CardStatusResponse fetchStatussesOfAllCards(String deviceid) {
      String url = "https://api.cardwallet.example/api/v2/card/status?deviceid={deviceid}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("deviceid", deviceid);
      return restTemplate.exchange(url, HttpMethod.GET, entity, CardStatusResponse.class, urlVariables).getBody();
   }
   /**
    * Coupon list with details included; it has the same form as fetchCoupons without categoryId
    * and barcode.
    */
   @Override
   public  Coupon[] fetchAllCoupons(String deviceId, int imageWidth) {
      String url = "https://api.cardwallet.example/api/v2/coupon/list/?deviceId={deviceId}&includeDetails=true&imageWidth={imageWidth}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imageWidth", imageWidth);
      urlVariables.put("deviceId", deviceId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Coupon[].class, urlVariables).getBody();
   }
   /**
    * Adds categoryId and barcode to the query of fetchAllCoupons; the reply is decoded straight
    * into an array of Coupon.
    */
   @Override
   public  Coupon[] fetchCoupons(String deviceId, int imageWidth, int categoryId, String barcode) {
      String url = "https://api.cardwallet.example/api/v2/coupon/list/?deviceId={deviceId}&includeDetails=true&imageWidth={imageWidth}&categoryId={categoryId}&barcode={barcode}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imageWidth", imageWidth);
      urlVariables.put("deviceId", deviceId);
      urlVariables.put("barcode", barcode);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Coupon[].class, urlVariables).getBody();
   }
   /**
    * Ad list keyed only by the device value; fetchAdsForCard adds categoryId on the same path.
    */
   @Override
   public  Ad[] fetchAds(String imei) {
      String url = "https://api.cardwallet.example/api/v2/ad/list?deviceid={imei}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Ad[].class, urlVariables).getBody();
   }
   /**
    * Same path as fetchAds, with categoryId placed before deviceid in the query.
    */
   @Override
   public  Ad[] fetchAdsForCard(int categoryId, String imei) {
      String url = "https://api.cardwallet.example/api/v2/ad/list?categoryId={categoryId}&deviceid={imei}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("imei", imei);
      urlVariables.put("categoryId", categoryId);
      return restTemplate.exchange(url, HttpMethod.GET, entity, Ad[].class, urlVariables).getBody();
   }
   /**
    * Pattern shared by the write methods: the request object becomes the body and is serialised by
    * the first converter that accepts its type. That is the last converter, since the object is
    * neither a form map, a byte array nor a string. No Content-Type is set here, so the converter
    * supplies it.
    */
   @Override
   public  SuccessResponse registerDevice(RegisterRequest registerRequest) {
      String url = "https://api.cardwallet.example/api/v2/device/register";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      // The two-argument entity carries both the body and the Accept header. No URI variable map
      // is passed, because the URL has no placeholders.
      HttpEntity<?> entity = new HttpEntity(registerRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Same POST pattern as registerDevice, with its own request type and path.
    */
   @Override
   public  SuccessResponse deviceSetPushId(DeviceSetPushIdRequest setPushIdRequest) {
      String url = "https://api.cardwallet.example/api/v2/device/setpushid";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(setPushIdRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Deletion is a POST carrying the request object, not an HTTP DELETE; the outcome comes back as
    * a SuccessResponse.
    */
   @Override
   public  SuccessResponse deleteCoupon(DeleteCouponRequest deleteCouponRequest) {
      String url = "https://api.cardwallet.example/api/v2/coupon/delete";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(deleteCouponRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Message counterpart of deleteCoupon, using the same POST-and-SuccessResponse pattern.
    */
   @Override
   public  SuccessResponse deleteMessage(DeleteMessageRequest deleteMessageRequest) {
      String url = "https://api.cardwallet.example/api/v2/message/delete";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(deleteMessageRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Registers a card from the request body and decodes a CreateCardResponse. updateCard,
    * updateUnclassified and createUnclassifiedCard return the same type.
    */
   @Override
   public  CreateCardResponse createCard(CreateCardRequest createCardRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/register";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(createCardRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, CreateCardResponse.class).getBody();
   }
   /**
    * POSTs the application request and returns its own CardApplyResponse type.
    */
   @Override
   public  CardApplyResponse cardApply(CardApplyRequest cardApplyRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/apply";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(cardApplyRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, CardApplyResponse.class).getBody();
   }
   /**
    * Edits also use POST, and the reply is the CreateCardResponse used by card creation.
    */
   @Override
   public  CreateCardResponse updateCard(EditCardRequest editCardRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/update";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(editCardRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, CreateCardResponse.class).getBody();
   }

   /**
    * Takes the unclassified variant of the edit request and posts it to its own path. The
    * parameter name editCardRequest is the same as in updateCard.
    */
   @Override
   public  CreateCardResponse updateUnclassified(EditUnclassifiedCardRequest editCardRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/updateunclassified";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(editCardRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, CreateCardResponse.class).getBody();
   }



   /**
    * Removal goes to the unregister path as a POST with the request object in the body.
    */
   @Override
   public  SuccessResponse deleteCard(DeleteCardRequest deleteCardRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/unregister";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(deleteCardRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Unclassified counterpart of deleteCard, with its own request type and path.
    */
   @Override
   public  SuccessResponse deleteUnclassifedCard(DeleteUnclassifiedCardRequest deleteCardRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/unregisterunclassified";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(deleteCardRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }

   /**
    * Unclassified counterpart of createCard; the reply type is the same CreateCardResponse.
    */
   @Override
   public  CreateCardResponse createUnclassifiedCard(CreateUnclassifiedCard unclassifiedCard) {
      String url = "https://api.cardwallet.example/api/v2/card/registerunclassified";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(unclassifiedCard, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, CreateCardResponse.class).getBody();
   }
   /**
    * Marks a message read with a POST whose body is the request object.
    */
   @Override
   public  SuccessResponse messageMarkAsRead(MessageMarkAsRead messageMarkAsRead) {
      String url = "https://api.cardwallet.example/api/v2/message/read";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(messageMarkAsRead, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Coupon counterpart of messageMarkAsRead, with the same reply type.
    */
   @Override
   public  SuccessResponse couponMarkAsRead(CouponMarkAsRead couponMarkAsRead) {
      String url = "https://api.cardwallet.example/api/v2/coupon/read";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(couponMarkAsRead, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Posts the account creation request. The result is only a SuccessResponse, so no account data
    * comes back from this call.
    */
   @Override
   public  SuccessResponse createAccount(AccountCreateRequest accountCreateRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/create";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountCreateRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Unlike the other POSTs, the input travels as a URI variable and the body is an empty
    * LinkedMultiValueMap. That map type is accepted by FormHttpMessageConverter, first in the
    * list, so the request goes out as an empty form body instead of through the last converter.
    */
   @Override
   public  SuccessResponse sendEmailConfirmation(String email) {
      String url = "https://api.cardwallet.example/api/v2/account/sendemailconfirmation?email={email}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      // The map stays empty, so the form body has no fields; the email is only in the query
      // string.
      MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
      HttpEntity<?> entity = new HttpEntity(map, headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("email", email);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class, urlVariables).getBody();
   }
   /**
    * Same shape as sendEmailConfirmation, posted to the change-confirmation path.
    */
   @Override
   public  SuccessResponse sendEmailConfirmationChange(String email) {
      String url = "https://api.cardwallet.example/api/v2/account/sendemailconfirmationchange?email={email}";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
      HttpEntity<?> entity = new HttpEntity(map, headers);
      Map<String, Object> urlVariables = new HashMap<String, Object>();
      urlVariables.put("email", email);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class, urlVariables).getBody();
   }
   /**
    * registerDeviceToAccount, connectAccount and updateDeviceForAccount all post an
    * AccountConnectRequest and decode an AccountConnectResponse. The path alone selects the
    * operation.
    */
   @Override
   public  AccountConnectResponse registerDeviceToAccount(AccountConnectRequest accountConnectRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/registerdevice";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountConnectRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, AccountConnectResponse.class).getBody();
   }
   /**
    * Posts to the account login path with the same request type as registerDeviceToAccount.
    */
   @Override
   public  AccountConnectResponse connectAccount(AccountConnectRequest accountConnectRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/login";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountConnectRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, AccountConnectResponse.class).getBody();
   }
   /**
    * Posts the email update request and returns a SuccessResponse.
    */
   @Override
   public  SuccessResponse updateEmail(AccountUpdateEmail accountUpdateEmail) {
      String url = "https://api.cardwallet.example/api/v2/account/updateemail";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountUpdateEmail, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Same pattern as updateEmail, carrying the password update request.
    */
   @Override
   public  SuccessResponse updatePassword(AccountUpdatePassword accountUpdatePassword) {
      String url = "https://api.cardwallet.example/api/v2/account/updatepassword";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountUpdatePassword, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Posts an AccountUnregisterRequest body to the device-unregistration path under the account
    * section.
    */
   @Override
   public  SuccessResponse unregisterAccount(AccountUnregisterRequest accountUnregisterRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/unregisterdevice";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountUnregisterRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Third user of AccountConnectRequest, posted to the path that updates the device for an
    * account.
    */
   @Override
   public  AccountConnectResponse updateDeviceForAccount(AccountConnectRequest accountConnectRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/updatedeviceforaccount";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountConnectRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, AccountConnectResponse.class).getBody();
   }
   /**
    * Account deletion is also a POST with the request in the body, returning a SuccessResponse.
    */
   @Override
   public  SuccessResponse deleteAccount(AccountDeleteRequest accountDeleteRequest) {
      String url = "https://api.cardwallet.example/api/v2/account/delete";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(accountDeleteRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * Posts a statistic request to the device section; the caller gets back only a SuccessResponse.
    */
   @Override
   public  SuccessResponse sendStatistic(StatisticRequest statisticRequest) {
      String url = "https://api.cardwallet.example/api/v2/device/statistic";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(statisticRequest, headers);
      return restTemplate.exchange(url, HttpMethod.POST, entity, SuccessResponse.class).getBody();
   }
   /**
    * From here on the write methods use PUT instead of POST. The profile update decodes its reply
    * as CardBalanceResponse, the same type as the balance query, so callers read the result
    * through that type.
    */
   @Override
   public  CardBalanceResponse updateProfile(ProfileUpdateRequest profileUpdateRequest) {
      String url = "https://api.cardwallet.example/api/v2/profile/update";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(profileUpdateRequest, headers);
      return restTemplate.exchange(url, HttpMethod.PUT, entity, CardBalanceResponse.class).getBody();
   }
   /**
    * PUT of the punch request to the card punch path, with the reply decoded as
    * CardBalanceResponse like fetchCardBalance.
    */
   @Override
   public  CardBalanceResponse addPunchcode(AddPunchcodeRequest addPunchcodeRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/punch";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(addPunchcodeRequest, headers);
      return restTemplate.exchange(url, HttpMethod.PUT, entity, CardBalanceResponse.class).getBody();
   }
   /**
    * Sends a CardPunchRequest by PUT to the card redeem path and returns a CardBalanceResponse.
    */
   @Override
   public  CardBalanceResponse redeemBalance(CardPunchRequest cardPunchRequest) {
      String url = "https://api.cardwallet.example/api/v2/card/redeem";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(cardPunchRequest, headers);
      return restTemplate.exchange(url, HttpMethod.PUT, entity, CardBalanceResponse.class).getBody();
   }

   /**
    * Last PUT method; unlike the card redeem call, it decodes its own RedeemCouponResponse type.
    */
   @Override
   public  RedeemCouponResponse redeemCoupon(RedeemCouponRequest redeemCouponRequest) {
      String url = "https://api.cardwallet.example/api/v2/coupon/redeem";
      HttpHeaders headers = new HttpHeaders();
      List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
      acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
      headers.setAccept(acceptableMediaTypes);
      HttpEntity<?> entity = new HttpEntity(redeemCouponRequest, headers);
      return restTemplate.exchange(url, HttpMethod.PUT, entity, RedeemCouponResponse.class).getBody();
   }
}
