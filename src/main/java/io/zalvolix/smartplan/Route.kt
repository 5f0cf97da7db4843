/*
 * Enumerates the navigation destinations the app distinguishes: sign-in and account flows, main
 * tabs, shift, absence and messaging screens, and attachment viewing.
 */
package io.zalvolix.smartplan

enum class Route {
    Activate,
    ActivateEmail,
    Login,
    LoginCheck,
    Reset,
    ResetConfirm,
    Account,
    EditProfile,
    Logout,
    Me,
    Rotas,
    Activity,
    Messages,
    Employees,
    Shift,
    NewShift,
    EditShift,
    Worklog,
    Absence,
    AbsenceList,
    AbsenceApprove,
    AbsencePicker,
    Plans,
    PlanRequests,
    DayMessages,
    Composer,
    Message,
    Employee,
    NewEmployee,
    EditEmployee,
    Notify,
    Attachment,
    PDF,
    Download
}
