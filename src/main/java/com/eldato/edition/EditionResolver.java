/*
 * Decides once, for the whole process, which edition is in force and what it unlocks, keeping the
 * results in static volatile fields that other classes read through the getters. initialize takes
 * the edition from a bundled resource, or else from the configuration, then derives the limits,
 * the effective sync policy and the experimental and internal dev flags. It writes those results
 * back into the configuration under runtime.effective. Until initialize runs, every getter returns
 * the COMMUNITY defaults set on the fields.
 */
package com.eldato.edition;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.file.FileConfiguration;

public final class EditionResolver {
    // 只允许一次初始化
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    // 当前生效的运行版本
    private static volatile Edition edition = Edition.COMMUNITY;
    // 用户配置的原始同步策略
    private static volatile SyncPolicy configuredSyncPolicy = SyncPolicy.NORMAL;
    // 经过版本规则收口后的实际同步策略
    private static volatile SyncPolicy effectiveSyncPolicy = SyncPolicy.NORMAL;
    // 当前版本对应的运行上限
    private static volatile EditionLimits limits = EditionLimits.forEdition(Edition.COMMUNITY);
    // Pro 专属实验功能开关
    private static volatile boolean proExperimental = false;
    // Enterprise 专属实验功能开关
    private static volatile boolean enterpriseExperimental = false;
    // Enterprise 内部开发开关
    private static volatile boolean enterpriseInternalDev = false;

    private EditionResolver() {
    }

    /**
     * 根据配置和 eldato.edition 资源文件初始化运行时权限和限制。
     */
    public static void initialize(FileConfiguration configuration) {
        // compareAndSet lets only the first call do the work; later calls return at once, even
        // with a different configuration, so the resolved values cannot change after that.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        // 从 eldato.edition 资源文件读取版本信息
        edition = readEditionResource();
        // 资源文件没有给出版本时读取配置中的版本
        if (edition == null) {
            // Reached only when the resource is missing, empty or unreadable; a resource holding
            // unknown text still yields COMMUNITY, so this config key is not consulted in that
            // case.
            edition = parseEdition(configuration.getString("edition", "COMMUNITY"));
        }
        // 为当前版本保存运行上限
        limits = EditionLimits.forEdition(edition);
        // 配置里的同步策略
        configuredSyncPolicy = parseSyncPolicy(configuration.getString("sync.policy",
                configuration.getString("execution.sync-policy", "NORMAL")));
        // 根据不同版本处理同步策略
        effectiveSyncPolicy = resolveSyncPolicy(configuredSyncPolicy, edition);
        // 读取实验功能开关
        boolean experimental = configuration.getBoolean("experimental.enable", false);
        // Either of the two internal keys switches internal dev on, but the assignments below give
        // it effect only on ENTERPRISE.
        boolean internalDev = configuration.getBoolean("internal.enable-enterprise-dev",
                false) || configuration.getBoolean("internal.enable-framework-internals", false);
        // 实验功能和内部开发开关输出
        proExperimental = edition == Edition.PRO && experimental;
        // Each flag needs both the matching edition and the config switch; for example, PRO with
        // experimental.enable true gives proExperimental true and enterpriseExperimental false.
        enterpriseExperimental = edition == Edition.ENTERPRISE && experimental;
        enterpriseInternalDev = edition == Edition.ENTERPRISE && internalDev;
        // set changes only the in-memory configuration passed in; nothing here saves it.
        configuration.set("runtime.effective.edition", edition.name());
        configuration.set("runtime.effective.sync-policy", effectiveSyncPolicy.name());
        configuration.set("runtime.effective.experimental", proExperimental || enterpriseExperimental);
        configuration.set("runtime.effective.enterprise-internal-dev", enterpriseInternalDev);
    }

    public static Edition getEdition() {
        return edition;
    }

    public static EditionLimits getLimits() {
        return limits;
    }

    public static boolean isProExperimental() {
        return proExperimental;
    }

    public static boolean isEnterpriseExperimental() {
        return enterpriseExperimental;
    }

    public static boolean isEnterpriseInternalDev() {
        return enterpriseInternalDev;
    }

    public static SyncPolicy getConfiguredSyncPolicy() {
        return configuredSyncPolicy;
    }

    public static SyncPolicy getEffectiveSyncPolicy() {
        return effectiveSyncPolicy;
    }

    /**
     * 判断当前版本是否允许该同步策略。
     */
    public static boolean isSyncPolicyAllowed(SyncPolicy policy) {
        // Uses the stored edition, not the configured policy; for example, on PRO, EXTREME returns
        // false. A null policy gives false on COMMUNITY and PRO, and true on ENTERPRISE.
        return switch (edition) {
            case COMMUNITY -> policy == SyncPolicy.SAFE || policy == SyncPolicy.NORMAL;
            case PRO -> policy == SyncPolicy.SAFE || policy == SyncPolicy.NORMAL
                    || policy == SyncPolicy.AGGRESSIVE;
            case ENTERPRISE -> true;
        };
    }

    public static boolean isFeatureEnabled(EditionFeature feature) {
        // Guarded so that a null feature returns false instead of making the switch throw.
        if (feature == null) {
            return false;
        }
        // WORLD_VISIBILITY and ENTERPRISE_INTERNAL_DEV need ENTERPRISE, and the latter also needs
        // the internal dev switch read in initialize.
        return switch (feature) {
            case POLICY_ENGINE -> edition == Edition.PRO || edition == Edition.ENTERPRISE;
            case HEALTH_OBSERVABILITY -> edition == Edition.PRO || edition == Edition.ENTERPRISE;
            case WORLD_VISIBILITY -> edition == Edition.ENTERPRISE;
            case ENTERPRISE_INTERNAL_DEV -> edition == Edition.ENTERPRISE && enterpriseInternalDev;
        };
    }

    /**
     * 不同版本的同步策略处理规则
     */
    public static SyncPolicy resolveSyncPolicy(SyncPolicy configured, Edition edition) {
        // Pure, and it uses the edition argument rather than the stored one. It lowers a policy to
        // what the edition permits: COMMUNITY turns AGGRESSIVE or EXTREME into NORMAL, not SAFE,
        // and PRO turns EXTREME into AGGRESSIVE.
        if (edition == Edition.ENTERPRISE) {
            return configured;
        }
        if (edition == Edition.PRO) {
            return configured == SyncPolicy.EXTREME ? SyncPolicy.AGGRESSIVE : configured;
        }
        return configured == SyncPolicy.AGGRESSIVE || configured == SyncPolicy.EXTREME
                ? SyncPolicy.NORMAL : configured;
    }

    private static Edition parseEdition(String raw) {
        if (raw == null) {
            return Edition.COMMUNITY;
        }
        // Trimming and uppercasing with Locale.ROOT lets values such as " plus " match; any
        // unknown text falls back to COMMUNITY instead of failing.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "PRO", "PLUS" -> Edition.PRO;
            case "ENTERPRISE", "ENT" -> Edition.ENTERPRISE;
            default -> Edition.COMMUNITY;
        };
    }

    private static Edition readEditionResource() {
        // The resource is looked up on this class's class loader, and when found it takes
        // precedence over the configuration.
        try (InputStream input = EditionResolver.class.getClassLoader().getResourceAsStream("eldato.edition")) {
            if (input == null) {
                return null;
            }
            // The whole content is decoded as UTF-8 and trimmed, so a trailing newline still
            // matches.
            String raw = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) {
                return null;
            }
            return parseEdition(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * initialize passes sync.policy first, then execution.sync-policy, then NORMAL; unknown text
     * also gives NORMAL, so the result is never null.
     */
    private static SyncPolicy parseSyncPolicy(String raw) {
        if (raw == null) {
            return SyncPolicy.NORMAL;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "SAFE" -> SyncPolicy.SAFE;
            case "NORMAL" -> SyncPolicy.NORMAL;
            case "AGGRESSIVE", "AGGRO" -> SyncPolicy.AGGRESSIVE;
            case "EXTREME", "UNLIMITED", "UNSAFE" -> SyncPolicy.EXTREME;
            default -> SyncPolicy.NORMAL;
        };
    }
}
