/*
 * Declares the built-in education pack as one DomainPackManifest. The manifest has its own domain
 * "edu", its own base path and its own credential key, so the pack authenticates separately from
 * the commerce pack. It carries one review prompt and seven tool specs, and each spec maps a tool
 * to a GET or POST on the gateway. Only edu_mark_attendance is readOnly = false, so
 * MaterializedPackTool marks only that tool as requiring approval. Every tool names a non-null
 * requiredScope, and the five requiredScopes entries are exactly the scopes those tools use.
 */
package com.seldaro.ai.packs

/**
 * Same value this manifest passes as credentialKey. Changing one without the other changes where
 * the pack's API key is looked up.
 */
const val EDUCATION_PACK_CREDENTIAL_KEY = "pack_education_api_key"

/**
 * Builds a new manifest on every call. edu_get_attendance is the only tool whose query parameters
 * are required: both classId and date must be present. edu_mark_attendance sends all its input as
 * body parameters, including records, an array of per-student objects whose shape is described
 * only in text. Because of that, callers rely on the description to build valid entries. The body
 * field is named classroomId, while the read tools filter by classId. The prompt template refers
 * to edu_get_attendance, edu_outstanding_fees and edu_list_exams by name, so renaming one of them
 * means updating the template as well.
 */
fun educationPackManifest(): DomainPackManifest = DomainPackManifest(
    id = "education",
    version = "1.0.0",
    displayName = "Education",
    description = "Operate a Seldaro School through the governed AI education gateway: " +
        "review the student roster, daily attendance registers, exams and results, and " +
        "outstanding fees. The single mutating call (marking attendance) requires your " +
        "approval and a key minted with the WRITE_ATTENDANCE scope.",
    domain = "edu",
    baseUrlKey = "/api/ai/edu/v1",
    authHeader = "X-API-Key",
    credentialKey = EDUCATION_PACK_CREDENTIAL_KEY,
    requiredScopes = listOf(
        "READ_STUDENTS", "READ_ATTENDANCE", "WRITE_ATTENDANCE", "READ_EXAMS", "READ_FEES",
    ),
    isBuiltin = true,
    agents = listOf("school-assistant"),
    prompts = listOf(
        PackPromptSpec(
            name = "school-daily-review",
            description = "Morning school review: yesterday's attendance gaps, outstanding fees, upcoming exams.",
            template =
                "Review the school: pull yesterday's attendance for each classroom " +
                    "(edu_get_attendance) and flag absences, list outstanding fees " +
                    "(edu_outstanding_fees) that need parent follow-up, and summarize " +
                    "upcoming exams (edu_list_exams). Propose next actions but do not mark " +
                    "attendance without confirmation, and keep student details to the " +
                    "minimum needed.",
        ),
    ),
    tools = listOf(
        PackToolSpec(
            name = "edu_list_students",
            description = "List the school's student roster (name, roll number, classroom, " +
                "status), paginated and business-scoped. PII-minimal rows: no birth dates, " +
                "addresses, or contact details.",
            method = "GET",
            pathTemplate = "/students",
            queryParams = listOf(
                PackParamSpec("classId", type = "string", description = "Optional classroom id filter"),
                PackParamSpec("page", type = "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", type = "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", type = "string", description = "Case-insensitive name or roll-number filter"),
            ),
            requiredScope = "READ_STUDENTS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "edu_get_student",
            description = "Get one student's detail by id, including parent contact for fee " +
                "follow-ups. Handle with discretion — this is a minor's record.",
            method = "GET",
            pathTemplate = "/students/{studentId}",
            pathParams = listOf(PackParamSpec("studentId", type = "string", required = true, description = "Student id")),
            requiredScope = "READ_STUDENTS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "edu_get_attendance",
            description = "Get one classroom's attendance register for a day, with present/" +
                "absent/late/excused counts.",
            method = "GET",
            pathTemplate = "/attendance",
            queryParams = listOf(
                PackParamSpec("classId", type = "string", required = true, description = "Classroom id"),
                PackParamSpec("date", type = "string", required = true, description = "Attendance date (e.g. 2026-06-07)"),
            ),
            requiredScope = "READ_ATTENDANCE",
            readOnly = true,
        ),
        PackToolSpec(
            name = "edu_mark_attendance",
            description = "MUTATING: mark a classroom's attendance register for a day. " +
                "Summarize the classroom, date, and per-status counts and get user approval " +
                "before calling.",
            method = "POST",
            pathTemplate = "/attendance/mark",
            bodyParams = listOf(
                PackParamSpec("classroomId", type = "string", required = true, description = "Classroom id"),
                PackParamSpec("date", type = "string", required = true, description = "Attendance date (e.g. 2026-06-07)"),
                PackParamSpec(
                    "records",
                    type = "array",
                    description = "Attendance entries: array of objects, each " +
                        "{\"studentId\": string, \"status\": \"PRESENT\"|\"ABSENT\"|\"LATE\"|\"EXCUSED\", " +
                        "\"remarks\": string (optional)}",
                    required = true,
                ),
                PackParamSpec("markedBy", type = "string", description = "Optional identifier of who marked the register"),
                PackParamSpec("schoolId", type = "string", description = "Optional school id"),
            ),
            requiredScope = "WRITE_ATTENDANCE",
            readOnly = false,
        ),
        PackToolSpec(
            name = "edu_list_exams",
            description = "List the school's exams (name, type, date, classroom, total/passing marks).",
            method = "GET",
            pathTemplate = "/exams",
            queryParams = listOf(PackParamSpec("classId", type = "string", description = "Optional classroom id filter")),
            requiredScope = "READ_EXAMS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "edu_exam_results",
            description = "Get the results entered for one exam: per-student marks, " +
                "percentage, grade, rank, and published state.",
            method = "GET",
            pathTemplate = "/exams/{examId}/results",
            pathParams = listOf(PackParamSpec("examId", type = "string", required = true, description = "Exam id")),
            requiredScope = "READ_EXAMS",
            readOnly = true,
        ),
        PackToolSpec(
            name = "edu_outstanding_fees",
            description = "List pending fee payments (amount, late fee, discount, period) " +
                "with a total outstanding sum. Start here for fee follow-ups.",
            method = "GET",
            pathTemplate = "/fees/outstanding",
            queryParams = listOf(
                PackParamSpec("studentId", type = "string", description = "Optional filter to one student's pending fees"),
            ),
            requiredScope = "READ_FEES",
            readOnly = true,
        ),
    ),
)
