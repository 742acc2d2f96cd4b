/*
 * Scales Powah generation rates per dimension by rewriting Powah's config fields through
 * reflection. On first use, ensureInitialized locates the 35 rate fields (5 generator types × 7
 * tiers) and caches them as RateField groups. apply then multiplies the rates for the ticking
 * dimension and records each changed field in applied, and restore writes the saved baselines
 * back. Calls must alternate apply and restore around each level tick, because applied holds only
 * one level's changes. Per-dimension multipliers stay cached in ratesByDimension until the
 * Snapshot reference changes, and reset clears everything so the next server start resolves Powah
 * again.
 */
package cn.ixvemex.dimensionpowah;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 在每个服务端维度 tick 开始时临时替换 Powah 的发电量，tick 结束时恢复。
 * Powah 作为运行时可选依赖使用反射访问，未安装时跳过本功能。
 */
final class PowahGenerationAccess {
    private static final Logger LOGGER = LogManager.getLogger(DimensionPowah.MOD_ID);
    private static final String POWAH_MOD_ID = "powah";
    private static final String[] GENERATOR_KEYS = {
            "furnators", "magmators", "reactors", "solar_panels", "thermo_generators"
    };
    private static final String[] TIERS = {
            "starter", "basic", "hardened", "blazing", "niotic", "spirited", "nitro"
    };
    private static final int GENERATOR_COUNT = GENERATOR_KEYS.length;
    private static final int TIER_COUNT = TIERS.length;
    private static final int UNINITIALIZED = 0;
    private static final int READY = 1;
    private static final int UNAVAILABLE = 2;

    /**
     * Moves from UNINITIALIZED to READY or UNAVAILABLE once. Only reset sets it back, so a failed
     * lookup is not retried during the same server run.
     */
    private static volatile int state = UNINITIALIZED;
    private static volatile RateField[][] rateGroups;
    /**
     * Holds the fields changed by the current apply, each with its original value in
     * RateField.baseline. It is sized for all 35 fields.
     */
    private static final List<RateField> applied =
            new ArrayList<>(GENERATOR_COUNT * TIER_COUNT);
    private static final Map<ResourceLocation, DimensionRates> ratesByDimension = new HashMap<>();
    /**
     * Not cleared by reset, so the missing-Powah warning is logged at most once per JVM.
     */
    private static volatile boolean warnedMissingPowah;

    private PowahGenerationAccess() {}

    static void apply(ServerLevel level) {
        DimensionPowahConfig.Snapshot config = DimensionPowahConfig.snapshot();
        // Checks active first, so an all-1.0 config never resolves Powah.
        if (!config.active || !ensureInitialized()) {
            return;
        }

        ResourceLocation dimension = level.m_46472_().m_135782_();
        DimensionRates rates = ratesByDimension.get(dimension);
        if (rates == null || rates.config != config) {
            // 配置重载会替换快照引用，因此按引用判断是否需要刷新该维度的缓存。
            rates = new DimensionRates(dimension, config);
            ratesByDimension.put(dimension, rates);
        }

        // When every multiplier here is 1.0, leftovers from an earlier apply are undone and
        // nothing new is written.
        if (!rates.hasCustom) {
            restore();
            return;
        }
        restore(); // 进行准备阶段的异常防护；通常在 END 阶段已经恢复。

        RateField[][] groups = rateGroups;
        // The index generator lines up rateGroups, rates.multipliers and GENERATOR_KEYS.
        for (int generator = 0; generator < groups.length; generator++) {
            double multiplier = rates.multipliers[generator];
            if (multiplier == 1.0D) {
                continue;
            }

            for (RateField field : groups[generator]) {
                long baseline = field.get();
                if (baseline == RateField.READ_FAILED) {
                    continue;
                }

                // Fields whose value would not change are neither written nor recorded, for
                // example a baseline of 0, or a rate of 1 at multiplier 1.2, since 1.2 rounds to
                // 1. The baseline is saved before set, and the field is recorded only if set
                // succeeds, so restore touches only fields that really changed.
                long scaled = scaled(baseline, multiplier);
                if (scaled != baseline) {
                    field.baseline = baseline;
                    if (field.set(scaled)) {
                        applied.add(field);
                    }
                }
            }
        }
    }

    static void restore() {
        int size = applied.size();
        if (size == 0) {
            return;
        }

        // Walks newest first and then clears the list, so a second restore call does nothing.
        for (int i = size - 1; i >= 0; i--) {
            RateField field = applied.get(i);
            field.set(field.baseline);
        }
        applied.clear();
    }

    /**
     * Also drops the cached field handles, so a later server start resolves Powah afresh.
     */
    static void reset() {
        restore();
        ratesByDimension.clear();
        rateGroups = null;
        state = UNINITIALIZED;
    }

    private static boolean ensureInitialized() {
        int current = state;
        if (current == READY) {
            return true;
        }
        if (current == UNAVAILABLE) {
            return false;
        }

        // The volatile read above skips locking once resolved. The recheck inside the lock stops
        // two threads from both running resolvePowah.
        synchronized (PowahGenerationAccess.class) {
            if (state != UNINITIALIZED) {
                return state == READY;
            }
            state = resolvePowah() ? READY : UNAVAILABLE;
            return state == READY;
        }
    }

    private static boolean resolvePowah() {
        if (!ModList.get().isLoaded(POWAH_MOD_ID)) {
            if (!warnedMissingPowah) {
                LOGGER.warn("未检测到 Powah，维度发电倍率不会生效。请安装 Powah 1.20.1。");
                warnedMissingPowah = true;
            }
            return false;
        }

        try {
            // Walks Powah.config().generators.<generator key>.generation_rates.<tier> through
            // public fields. Any missing class, method or field falls to the catch and leaves the
            // feature off.
            Class<?> powahClass = Class.forName("owmii.powah.Powah");
            Object config = powahClass.getMethod("config").invoke(null);
            Object generators = config.getClass().getField("generators").get(config);

            RateField[][] groups = new RateField[GENERATOR_COUNT][TIER_COUNT];
            int varHandles = 0;
            for (int generator = 0; generator < GENERATOR_COUNT; generator++) {
                Object generatorConfig = generators.getClass()
                        .getField(GENERATOR_KEYS[generator]).get(generators);
                Object values = generatorConfig.getClass()
                        .getField("generation_rates").get(generatorConfig);
                for (int tier = 0; tier < TIER_COUNT; tier++) {
                    Field field = values.getClass().getField(TIERS[tier]);
                    RateField rateField = new RateField(field, values);
                    groups[generator][tier] = rateField;
                    if (rateField.handle != null) {
                        varHandles++;
                    }
                }
            }

            rateGroups = groups;
            LOGGER.info("已连接 Powah 发电机配置，将按发电机类型和维度调整 {} 类发电机"
                            + "（VarHandle {}/{}）。",
                    GENERATOR_COUNT, varHandles, GENERATOR_COUNT * TIER_COUNT);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            LOGGER.error("无法读取 Powah 发电机配置，维度倍率不会生效。", error);
            rateGroups = null;
            return false;
        }
    }

    static long scaled(long baseline, double multiplier) {
        // Zero or negative baselines and a zero multiplier yield 0. Example: baseline 40 at 2.5
        // gives 100, and baseline 3 at 0.5 gives 1.5, which Math.round turns into 2. A product at
        // or above Long.MAX_VALUE is capped there.
        if (baseline <= 0L || multiplier <= 0.0D) {
            return 0L;
        }
        double result = baseline * multiplier;
        if (result >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }

        return Math.max(0L, Math.round(result));
    }

    /**
     * Holds the multipliers for one dimension under one Snapshot. It keeps config so apply can
     * detect a reload by comparing references.
     */
    private static final class DimensionRates {
        private final DimensionPowahConfig.Snapshot config;
        private final double[] multipliers = new double[GENERATOR_COUNT];
        private final boolean hasCustom;

        private DimensionRates(ResourceLocation dimension, DimensionPowahConfig.Snapshot config) {
            this.config = config;
            boolean custom = false;
            for (int generator = 0; generator < GENERATOR_COUNT; generator++) {
                double multiplier =
                        config.multiplierFor(GENERATOR_KEYS[generator], dimension);
                multipliers[generator] = multiplier;
                custom |= multiplier != 1.0D;
            }
            hasCustom = custom;
        }
    }

    private static final class RateField {
        /**
         * Sentinel that get returns on failure, so apply skips that field.
         */
        private static final long READ_FAILED = Long.MIN_VALUE;

        private final Field field;
        private final Object target;
        private final VarHandle handle;
        private long baseline;

        private RateField(Field field, Object target) {
            this.field = field;
            this.target = target;

            VarHandle resolved = null;
            try {
                // Prefers a VarHandle. When one cannot be created, get and set fall back to the
                // Field.
                resolved = MethodHandles.publicLookup().unreflectVarHandle(field);
            } catch (ReflectiveOperationException | RuntimeException error) {
                LOGGER.debug("无法为 {} 创建 VarHandle，回退到 Field 反射。", field, error);
            }
            this.handle = resolved;
        }

        private long get() {
            try {
                return handle != null ? (long) handle.get(target) : field.getLong(target);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                LOGGER.error("无法读取 Powah 发电率字段 {}", field, error);
                return READ_FAILED;
            }
        }

        /**
         * Returns false on failure so apply does not record a field it could not change.
         */
        private boolean set(long value) {
            try {
                if (handle != null) {
                    handle.set(target, value);
                } else {
                    field.setLong(target, value);
                }
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                LOGGER.error("无法写入 Powah 发电率字段 {}", field, error);
                return false;
            }
        }
    }
}
