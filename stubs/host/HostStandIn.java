package host;

import com.dorbevel.open.banking.accounts.DebitorAccountRetrieverImpl;
import com.dorbevel.open.banking.accounts.DebitorAccountsRetriever;
import com.dorbevel.open.banking.accounts.DorbevelConfigurations;
import com.dorbevel.open.banking.accounts.consent.DorbevelMultipleAuthPersistenceStep;
import com.dorbevel.open.banking.accounts.consent.DorbevelUserConsentPersistenceStep;
import com.sun.net.httpserver.HttpServer;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.wso2.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.wso2.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.felix.framework.FrameworkFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.wso2.carbon.context.internal.OSGiDataHolder;

/**
 * Stand-in for the open-banking identity server that loads this extension. It registers its consent
 * services in an OSGi framework, where PrivilegedCarbonContext finds them, starts the backend
 * stand-in where the adapter config points, and runs the extension's steps on request files, in
 * order and with one state, as the host does while a user authorises a consent.
 */
public class HostStandIn implements AutoCloseable {

    public static final Path BACKEND_ACCOUNTS = Paths.get("stubs", "host", "backend-accounts.json");

    public final MultipleAuthorizationMgtService multipleAuthorizationMgtService =
            new MultipleAuthorizationMgtService();
    public final AccountsConsentMgtService accountsConsentMgtService = new AccountsConsentMgtService();
    public final PaymentsConsentMgtService paymentsConsentMgtService = new PaymentsConsentMgtService();
    public final FundsConfirmationConsentMgtService fundsConfirmationConsentMgtService =
            new FundsConfirmationConsentMgtService();

    private final Framework framework;
    private final HttpServer backend;

    /**
     * Each instance makes a new temporary carbon.home and OSGi storage and sets carbon.home for
     * the whole JVM, so a second instance in one process replaces the first one's setting.
     */
    public HostStandIn() throws Exception {
        Path carbonHome = Files.createTempDirectory("carbon-home");
        System.setProperty("carbon.home", carbonHome.toString());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, carbonHome.resolve("osgi").toString());
        // Resolving on the calling thread leaves no pool threads alive after the framework stops.
        config.put("felix.resolver.parallelism", "1");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (Object service : Arrays.asList(multipleAuthorizationMgtService, accountsConsentMgtService,
                paymentsConsentMgtService, fundsConfirmationConsentMgtService)) {
            context.registerService(service.getClass().getName(), service, null);
        }
        OSGiDataHolder.getInstance().setBundleContext(context);
        backend = BackendStandIn.start(
                URI.create(DorbevelConfigurations.PRODUCTION_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue()),
                BACKEND_ACCOUNTS);
    }

    @Override
    public void close() throws Exception {
        backend.stop(0);
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Runs each request file in order: a consent retrieval for "consentData", the persist steps for
     * "persist".
     */
    public static void main(String[] args) throws Exception {
        try (HostStandIn host = new HostStandIn()) {
            for (String file : args) {
                System.out.println("== " + file);
                try (Reader reader = new FileReader(file)) {
                    JSONObject request = (JSONObject) new JSONParser().parse(reader);
                    if (request.containsKey("consentData")) {
                        host.retrieve(request);
                    }
                    if (request.containsKey("persist")) {
                        host.persist(request);
                        host.printServices();
                    }
                }
            }
        }
    }

    private void retrieve(JSONObject request) {
        JSONObject data = (JSONObject) request.get("consentData");
        ConsentData consentData = new ConsentData((String) data.get("application"), (String) data.get("userId"),
                (String) data.get("type"), (String) data.get("requestObject"));
        System.out.println("sharable accounts: "
                + DebitorAccountRetrieverImpl.getSharableAccounts(consentData.getUserId(), consentData.getApplication()));
        // The page data map comes from the request file or starts empty, and it is printed after
        // the step so that any entries the step adds are shown.
        JSONObject consent = (JSONObject) request.getOrDefault("consent", new JSONObject());
        System.out.println("retrieval step: " + new DebitorAccountsRetriever().execute(consentData, consent));
        System.out.println("page data: " + consent.toJSONString());
    }

    /**
     * Stores the request's "paymentRequest" under its consent id, then runs the persist steps on one
     * metadata map and stops at the first false.
     */
    private void persist(JSONObject request) {
        JSONObject persist = (JSONObject) request.get("persist");
        String consentId = (String) persist.get("consentId");
        JSONObject paymentRequest = (JSONObject) request.get("paymentRequest");
        if (paymentRequest != null) {
            storePaymentRequest(consentId, (String) paymentRequest.get("debtorAccount"));
        }
        ConsentPersistData consentPersistData = new ConsentPersistData(consentId, (String) persist.get("userId"),
                (String) persist.get("type"), (String) persist.get("region"), (String) persist.get("approval"),
                (Map<String, String>) persist.getOrDefault("consentMetadata", new JSONObject()));
        Map<String, Object> metadata = (Map<String, Object>) persist.getOrDefault("metadata", new JSONObject());
        // Only these two steps run, in this order, over one shared metadata map; a false from the
        // first step means the second never runs.
        for (ConsentPersistStep step : new ConsentPersistStep[]{new DorbevelMultipleAuthPersistenceStep(),
                new DorbevelUserConsentPersistenceStep()}) {
            boolean result = step.execute(consentPersistData, metadata);
            System.out.println(step.getClass().getSimpleName() + ": " + result);
            if (!result) {
                break;
            }
        }
    }

    /**
     * Stores under consentId the payment request that the third party set up, naming debtorAccount, or
     * no debtor account when it is null.
     */
    public static void storePaymentRequest(String consentId, String debtorAccount) {
        DebtorAccount requested = null;
        if (debtorAccount != null) {
            requested = new DebtorAccount();
            requested.setIdentification(debtorAccount);
        }
        OpenBankingUtil.getPaymentsConsentDAOimpl().requests.put(consentId, new PaymentSetUpResponse(requested));
    }

    private void printServices() throws IllegalAccessException {
        System.out.println("multiple authorization sessions: "
                + describe(multipleAuthorizationMgtService.sessions.values()));
        for (Object service : Arrays.asList(accountsConsentMgtService, paymentsConsentMgtService,
                fundsConfirmationConsentMgtService)) {
            System.out.println(describe(service));
        }
    }

    /**
     * A host object with its fields, and those of the host objects that it holds.
     */
    public static String describe(Object value) throws IllegalAccessException {
        if (value instanceof Collection) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (Object item : (Collection<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        // Only objects whose class name starts with com.wso2 are opened field by field. Null,
        // enums and every other type are printed with String.valueOf, which stops the recursion at
        // JDK and other library types.
        if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("com.wso2")) {
            return String.valueOf(value);
        }
        StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field.getName() + "=" + describe(field.get(value)));
            }
        }
        return fields.toString();
    }
}
