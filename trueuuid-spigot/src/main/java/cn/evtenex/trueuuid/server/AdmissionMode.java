/*
 * Declares four admission modes; the enum itself carries no behavior.
 */
package cn.evtenex.trueuuid.server;

public enum AdmissionMode {
    CONSENT_REQUIRED,

    SAFE_PARALLEL,

    PREMIUM_RESERVED,

    FIRST_CLAIM,
}
