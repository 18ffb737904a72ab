/*
 * Declares the built-in commerce pack as one DomainPackManifest value. The manifest pairs gateway
 * connection details (base path, X-API-Key header, credential key) with one prompt and twelve tool
 * specs. Each spec maps a tool name to an HTTP method, a path template, and its path, query and
 * body parameters. Every {placeholder} in a pathTemplate has a pathParams entry of the same name.
 * MaterializedPackTool wraps a spec, derives requiresApproval from readOnly, and hands the
 * description unchanged to ToolDefinition. Three tools have readOnly = false: confirm, decline and
 * inventory update.
 */
package com.seldaro.ai.packs

/**
 * Same value this manifest passes as credentialKey. Changing the string changes the key under
 * which the pack's API key is looked up, so both must move together.
 */
const val COMMERCE_PACK_CREDENTIAL_KEY = "pack_commerce_api_key"

/**
 * Builds a fresh manifest on every call. requiredScopes lists exactly the six scopes used by the
 * tools' requiredScope fields. The two catalog tools leave requiredScope null because they read a
 * public catalog keyed by businessId instead of the key's own business. The prompt template names
 * commerce_list_orders, commerce_list_products and commerce_analytics_summary as plain strings, so
 * renaming one of those tools means editing the template too. Mutating tools use POST or PATCH.
 * Only commerce_decline_order and commerce_update_inventory send a body, and each of those marks
 * at least one body field as required.
 */
fun commercePackManifest(): DomainPackManifest = DomainPackManifest(
    id = "commerce",
    version = "1.0.0",
    displayName = "Commerce",
    description = "Operate a Seldaro Commerce store through the governed AI gateway: " +
        "browse the catalog, work the order queue, check customers and inventory, and read " +
        "business analytics. Mutating calls (confirm/decline orders, stock updates) require " +
        "your approval and a key minted with WRITE scopes.",
    domain = "commerce",
    baseUrlKey = "/api/ai/v1",
    authHeader = "X-API-Key",
    credentialKey = COMMERCE_PACK_CREDENTIAL_KEY,
    requiredScopes = listOf(
        "READ_ORDERS", "WRITE_ORDERS", "READ_PRODUCTS", "WRITE_PRODUCTS",
        "READ_CUSTOMERS", "READ_ANALYTICS",
    ),
    isBuiltin = true,
    agents = listOf("store-operations"),
    prompts = listOf(
        PackPromptSpec(
            name = "store-daily-briefing",
            description = "Morning store review: pending orders, low stock, yesterday's revenue.",
            template =
                "Review the store: list orders awaiting action (commerce_list_orders with status " +
                    "PLACED), flag products with low stock from commerce_list_products, and " +
                    "summarize commerce_analytics_summary for the last 24 hours. Propose next " +
                    "actions but do not execute any mutating call without confirmation.",
        ),
    ),
    tools = listOf(
        PackToolSpec(
            name = "commerce_catalog_products",
            description = "Browse a business's PUBLIC product catalog (no API key scope needed). " +
                "Returns available products with prices, paginated.",
            method = "GET",
            pathTemplate = "/catalog/{businessId}/products",
            pathParams = listOf(PackParamSpec("businessId", type = "string", required = true, description = "Business id whose catalog to browse")),
            queryParams = listOf(
                PackParamSpec("page", type = "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", type = "integer", description = "Items per page, 1-50 (default 20)"),
                PackParamSpec("search", type = "string", description = "Case-insensitive product name filter"),
                PackParamSpec("inStock", type = "boolean", description = "true to return only in-stock items"),
            ),
            requiredScope = null,
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_catalog_product",
            description = "Get one product from a business's PUBLIC catalog by id " +
                "(no API key scope needed).",
            method = "GET",
            pathTemplate = "/catalog/{businessId}/products/{productId}",
            pathParams = listOf(
                PackParamSpec("businessId", type = "string", required = true, description = "Business id"),
                PackParamSpec("productId", type = "string", required = true, description = "Product id"),
            ),
            requiredScope = null,
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_list_orders",
            description = "List the authenticated business's orders with customer name/mobile, " +
                "filterable by status, paginated. Start here when working the order queue.",
            method = "GET",
            pathTemplate = "/orders",
            queryParams = listOf(
                PackParamSpec("status", type = "string", description = "Filter by OrderStatus name (e.g. PLACED, CONFIRMED, CANCELLED)"),
                PackParamSpec("page", type = "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", type = "integer", description = "Items per page, 1-100 (default 20)"),
            ),
            requiredScope = "READ_ORDERS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_get_order",
            description = "Get one order's full detail (items, totals, customer) by order id.",
            method = "GET",
            pathTemplate = "/orders/{orderId}",
            pathParams = listOf(PackParamSpec("orderId", type = "string", required = true, description = "Order id")),
            requiredScope = "READ_ORDERS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_confirm_order",
            description = "MUTATING: confirm an order (PLACED → CONFIRMED). Money-affecting — " +
                "summarize the order and get user approval before calling.",
            method = "POST",
            pathTemplate = "/orders/{orderId}/confirm",
            pathParams = listOf(PackParamSpec("orderId", type = "string", required = true, description = "Order id to confirm")),
            requiredScope = "WRITE_ORDERS",
            readOnly = false,
        ),
        PackToolSpec(
            name = "commerce_decline_order",
            description = "MUTATING: decline an order with a reason. Money-affecting — " +
                "summarize the order and the reason and get user approval before calling.",
            method = "POST",
            pathTemplate = "/orders/{orderId}/decline",
            pathParams = listOf(PackParamSpec("orderId", type = "string", required = true, description = "Order id to decline")),
            bodyParams = listOf(
                PackParamSpec(
                    "reason",
                    type = "string",
                    description = "Reason code: INVENTORY_ISSUE, DELIVERY_ISSUE, or OTHER (default OTHER)",
                ),
                PackParamSpec(
                    "reasonDescription",
                    type = "string",
                    description = "Human-readable explanation shown to the customer (required, non-blank)",
                    required = true,
                ),
            ),
            requiredScope = "WRITE_ORDERS",
            readOnly = false,
        ),
        PackToolSpec(
            name = "commerce_list_products",
            description = "List the authenticated business's products with prices and stock, paginated.",
            method = "GET",
            pathTemplate = "/products",
            queryParams = listOf(
                PackParamSpec("page", type = "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", type = "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", type = "string", description = "Case-insensitive product name filter"),
            ),
            requiredScope = "READ_PRODUCTS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_get_product",
            description = "Get one of the business's products (detail + price) by product id.",
            method = "GET",
            pathTemplate = "/products/{productId}",
            pathParams = listOf(PackParamSpec("productId", type = "string", required = true, description = "Product id")),
            requiredScope = "READ_PRODUCTS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_update_inventory",
            description = "MUTATING: set a product's stock quantity directly. Summarize the " +
                "product and the old → new quantity and get user approval before calling.",
            method = "PATCH",
            pathTemplate = "/products/{productId}/inventory",
            pathParams = listOf(PackParamSpec("productId", type = "string", required = true, description = "Product id")),
            bodyParams = listOf(
                PackParamSpec("quantity", type = "integer", description = "New stock quantity (>= 0)", required = true),
            ),
            requiredScope = "WRITE_PRODUCTS",
            readOnly = false,
        ),
        PackToolSpec(
            name = "commerce_list_customers",
            description = "List the business's customers (name, mobile), searchable, paginated.",
            method = "GET",
            pathTemplate = "/customers",
            queryParams = listOf(
                PackParamSpec("page", type = "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", type = "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", type = "string", description = "Name or mobile filter (case-insensitive)"),
            ),
            requiredScope = "READ_CUSTOMERS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_get_customer",
            description = "Get one customer's profile by customer id.",
            method = "GET",
            pathTemplate = "/customers/{customerId}",
            pathParams = listOf(PackParamSpec("customerId", type = "string", required = true, description = "Customer id")),
            requiredScope = "READ_CUSTOMERS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "commerce_analytics_summary",
            description = "Business analytics summary: revenue, orders, customers, pending orders, " +
                "average order value, top products, revenue by date, orders by status.",
            method = "GET",
            pathTemplate = "/analytics/summary",
            queryParams = listOf(
                PackParamSpec("startDate", type = "integer", description = "Range start, epoch millis (default: beginning of time)"),
                PackParamSpec("endDate", type = "integer", description = "Range end, epoch millis (default: now)"),
            ),
            requiredScope = "READ_ANALYTICS",
            readOnly = true,
        ),
    ),
)
