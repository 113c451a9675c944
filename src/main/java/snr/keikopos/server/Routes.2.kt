package snr.keikopos.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

// Route-registration helpers that attach endpoint handlers for OTP, registry and related
// resources to a Route.

private fun installRoutesLambda2(otpService: OtpService, registryService: RegistryService, route: Route) {
    // Registration order within a Route does not decide matching for these paths. They differ by
    // literal segment and method, so they can be reordered freely.
    route.post("/send-otp", installRoutes6_1(otpService))
    // This "/Sync" is registered on a different Route than the "/Sync" in
    // installRoutesLambda4_0_0. Both can exist as long as the two parent routes resolve to
    // different paths. On one shared parent they would conflict.
    route.get("/Sync", installRoutes6_2(registryService))
    route.get("/Email/{email}", installRoutes6_3(registryService))
    route.post("/verify-otp", installRoutes6_4(otpService))
    // This handler gets both services, so it can check the OTP and create the registry record
    // within one request. verify-otp above only gets the OTP service.
    route.post("/register-with-otp", installRoutes6_5(otpService, registryService))
}

/**
 * Auth and account routes. The reset-password-request and reset-password handlers both take the
 * OTP and registry services, so the request and the completion share the same OTP state.
 */
private fun installRoutesLambda3(registryService: RegistryService, otpService: OtpService, route: Route) {
    route.post("/login-master", installRoutes7_1(registryService))
    route.post("/reset-password-request", installRoutes7_2(registryService, otpService))
    route.post("/reset-password", installRoutes7_3(otpService, registryService))
    route.post("/update-subscription", installRoutes7_4(registryService))
    route.post("/refresh-license", installRoutes7_5(registryService))
}

/**
 * Registers only the sync endpoint for its parent route. The handler is built from registryService
 * alone.
 */
private fun installRoutesLambda4_0_0(registryService: RegistryService, route: Route) {
    route.get("/Sync", installRoutes8_2_1_1(registryService))
}

/**
 * get and post with no path attach to the parent route itself. So a GET or POST to the parent path
 * reaches installRoutes8_2_8_1 or installRoutes8_2_8_9, not a child segment.
 */
private fun installRoutesLambda4_0_1(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_8_1(registryService))
    route.get("/VList", installRoutes8_2_8_2(registryService))
    // "/VByKode/{kode}" and "/Kode/{kode}" are separate literal prefixes, so a kode value never
    // routes to the wrong one. Ktor prefers constant segments, so "/Paged" is matched before a
    // parameter route.
    route.get("/VByKode/{kode}", installRoutes8_2_8_3(registryService))
    route.get("/Paged", installRoutes8_2_8_4(registryService))
    route.get("/Filtered", installRoutes8_2_8_5(registryService))
    route.get("/Count", installRoutes8_2_8_6(registryService))
    route.get("/TotalCount", installRoutes8_2_8_7(registryService))
    route.get("/Kode/{kode}", installRoutes8_2_8_8(registryService))
    route.post(installRoutes8_2_8_9(registryService))
    route.post("/Batch", installRoutes8_2_8_10(registryService))
    // DELETE on "/{id}" is method-specific, so it does not collide with the GET literals such as
    // "/Count" on the same route.
    route.delete("/{id}", installRoutes8_2_8_11(registryService))
}

/**
 * The "/Barang/{kode}" path is reused under several parent routes. Each registration is
 * independent and is reached only through its own parent prefix.
 */
private fun installRoutesLambda4_0_2(registryService: RegistryService, route: Route) {
    route.get("/Barang/{kode}", installRoutes8_2_9_1(registryService))
    route.post(installRoutes8_2_9_2(registryService))
}

private fun installRoutesLambda4_0_3(registryService: RegistryService, route: Route) {
    route.get("/Barang/{kode}", installRoutes8_2_10_1(registryService))
    route.post("/Batch", installRoutes8_2_10_2(registryService))
}

private fun installRoutesLambda4_0_4(registryService: RegistryService, route: Route) {
    route.get("/ByKode", installRoutes8_2_11_1(registryService))
    route.get("/ByBarcode", installRoutes8_2_11_2(registryService))
    route.post("/Batch", installRoutes8_2_11_3(registryService))
}

private fun installRoutesLambda4_0_5(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_12_1(registryService))
    route.get("/Paged", installRoutes8_2_12_2(registryService))
    route.get("/Filtered", installRoutes8_2_12_3(registryService))
    route.get("/Count", installRoutes8_2_12_4(registryService))
    route.get("/Kode/{kode}", installRoutes8_2_12_5(registryService))
    route.post(installRoutes8_2_12_6(registryService))
    route.post("/Batch", installRoutes8_2_12_7(registryService))
    route.delete("/{id}", installRoutes8_2_12_8(registryService))
}

private fun installRoutesLambda4_0_6(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_13_1(registryService))
    route.get("/Paged", installRoutes8_2_13_2(registryService))
    route.get("/Filtered", installRoutes8_2_13_3(registryService))
    route.get("/Count", installRoutes8_2_13_4(registryService))
    route.get("/Kode/{kode}", installRoutes8_2_13_5(registryService))
    route.post(installRoutes8_2_13_6(registryService))
    route.post("/Batch", installRoutes8_2_13_7(registryService))
    route.delete("/{id}", installRoutes8_2_13_8(registryService))
}

private fun installRoutesLambda4_0_7(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_14_1(registryService))
    route.post(installRoutes8_2_14_2(registryService))
    route.post("/Batch", installRoutes8_2_14_3(registryService))
    route.delete("/{id}", installRoutes8_2_14_4(registryService))
}

/**
 * The parent path accepts POST only. Other methods on it find no handler here.
 */
private fun installRoutesLambda4_0_8(registryService: RegistryService, route: Route) {
    route.post(installRoutes8_2_15_1(registryService))
}

private fun installRoutesLambda4_0_9(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_19_1(registryService))
    route.post(installRoutes8_2_19_2(registryService))
    route.post("/Batch", installRoutes8_2_19_3(registryService))
    route.delete("/{id}", installRoutes8_2_19_4(registryService))
}

private fun installRoutesLambda4_0_10(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_23_1(registryService))
    route.get("/Active", installRoutes8_2_23_2(registryService))
    route.post(installRoutes8_2_23_3(registryService))
    route.post("/Batch", installRoutes8_2_23_4(registryService))
}

private fun installRoutesLambda4_0_11(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_24_1(registryService))
    route.get("/Filtered", installRoutes8_2_24_2(registryService))
    route.post(installRoutes8_2_24_3(registryService))
    route.post("/Batch", installRoutes8_2_24_4(registryService))
}

private fun installRoutesLambda4_0_12(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_25_1(registryService))
}

private fun installRoutesLambda4_0_13(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_26_1(registryService))
    route.post(installRoutes8_2_26_2(registryService))
    route.delete("/{id}", installRoutes8_2_26_3(registryService))
}

private fun installRoutesLambda4_0_14(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_27_1(registryService))
}

private fun installRoutesLambda4_0_15(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_28_1(registryService))
    route.post(installRoutes8_2_28_2(registryService))
    route.post("/Batch", installRoutes8_2_28_3(registryService))
}

private fun installRoutesLambda4_0_16(registryService: RegistryService, route: Route) {
    route.post(installRoutes8_2_29_1(registryService))
    route.post("/Batch", installRoutes8_2_29_2(registryService))
}

private fun installRoutesLambda4_0_17(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_30_1(registryService))
    route.post(installRoutes8_2_30_2(registryService))
    route.post("/Batch", installRoutes8_2_30_3(registryService))
    route.delete("/{id}", installRoutes8_2_30_4(registryService))
    // Undelete is a POST on "/Undelete/{id}" and is kept apart from DELETE "/{id}", so restoring
    // uses a different method and path than removing.
    route.post("/Undelete/{id}", installRoutes8_2_30_5(registryService))
}

/**
 * These transaction routes key on {noTrx}, not {id}. "/Details/Batch" is a literal two-segment
 * POST, so it never matches GET "/Details/{noTrx}", which is a different method.
 */
private fun installRoutesLambda4_0_18(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_31_1(registryService))
    route.get("/Details/{noTrx}", installRoutes8_2_31_2(registryService))
    route.post("/Details/Batch", installRoutes8_2_31_3(registryService))
    route.post(installRoutes8_2_31_4(registryService))
    route.post("/Batch", installRoutes8_2_31_5(registryService))
    // Delete and undelete here take the {noTrx} parameter name. A handler reading "id" would get
    // null on these paths.
    route.delete("/{noTrx}", installRoutes8_2_31_6(registryService))
    route.post("/Undelete/{noTrx}", installRoutes8_2_31_7(registryService))
}

private fun installRoutesLambda4_0_19(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_32_1(registryService))
    route.get("/Details/{noTrx}", installRoutes8_2_32_2(registryService))
    route.post("/Details/Batch", installRoutes8_2_32_3(registryService))
    route.post(installRoutes8_2_32_4(registryService))
    route.post("/Batch", installRoutes8_2_32_5(registryService))
    route.delete("/{noTrx}", installRoutes8_2_32_6(registryService))
    route.post("/Undelete/{noTrx}", installRoutes8_2_32_7(registryService))
}

private fun installRoutesLambda4_0_20(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_33_1(registryService))
    route.post(installRoutes8_2_33_2(registryService))
    route.post("/Batch", installRoutes8_2_33_3(registryService))
}

private fun installRoutesLambda4_0_21(registryService: RegistryService, route: Route) {
    route.get("/Paged", installRoutes8_2_34_1(registryService))
    route.post(installRoutes8_2_34_2(registryService))
    route.post("/Batch", installRoutes8_2_34_3(registryService))
}

/**
 * This group mixes keys: details use {noTrx}, while delete and undelete use {id}. Each handler
 * must read the parameter name its own path declares.
 */
private fun installRoutesLambda4_0_22(registryService: RegistryService, route: Route) {
    route.get(installRoutes8_2_35_1(registryService))
    route.get("/Paged", installRoutes8_2_35_2(registryService))
    route.get("/Details/{noTrx}", installRoutes8_2_35_3(registryService))
    route.post(installRoutes8_2_35_4(registryService))
    route.post("/Batch", installRoutes8_2_35_5(registryService))
    route.delete("/{id}", installRoutes8_2_35_6(registryService))
    route.post("/Undelete/{id}", installRoutes8_2_35_7(registryService))
}
