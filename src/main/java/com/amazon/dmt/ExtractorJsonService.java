/*
 * Serves a JAX-RS REST resource under /extractor that lets a remote caller register, test, recover
 * and unregister this agent, and create, start, stop, resume, restart, delete and query tasks. The
 * class holds no working state of its own: every handler reads and changes state kept by the
 * DmtResourceController singleton. Most task handlers first call validateRequest to check the
 * agent state and the task ID, then act through the controller, and then turn the outcome into a
 * Response with one of the build* helpers. Success is 200 or 202, partial success is 200 with a
 * WarningResponse, and errors are 400 with a failure body. The status endpoint builds per-subtask
 * progress from one action builder per mode.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;
import com.amazon.dmt.common.SubTaskInfo;
import com.amazon.dmt.common.SubTaskLobInfo;
import com.amazon.dmt.common.SubTaskUnitInfo;
import com.amazon.dmt.common.TaskInfo;
import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.common.enums.TaskState;
import com.amazon.dmt.enums.LogContextType;
import com.amazon.dmt.exception.DmtInvalidConfigException;
import com.amazon.dmt.extractor.Endpoint;
import com.amazon.dmt.extractor.Endpoints;
import com.amazon.dmt.extractor.ExtractingProgress;
import com.amazon.dmt.extractor.FileSystemEndpoint;
import com.amazon.dmt.extractor.ProcessingState;
import com.amazon.dmt.extractor.S3Endpoint;
import com.amazon.dmt.extractor.SubTask;
import com.amazon.dmt.extractor.Task;
import com.amazon.dmt.extractor.ValidationResult;
import com.amazon.dmt.extractor.Validator;
import com.amazon.dmt.extractor.enums.EndpointType;
import com.amazon.dmt.extractor.enums.Mode;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.json.extractor.Action;
import com.amazon.dmt.json.extractor.Agent;
import com.amazon.dmt.json.extractor.Status;
import com.amazon.dmt.json.extractor.TaskEndpoints;
import com.amazon.dmt.json.http.DetailError;
import com.amazon.dmt.json.http.Error;
import com.amazon.dmt.json.http.FailureDetailResponse;
import com.amazon.dmt.json.http.FailureSimpleResponse;
import com.amazon.dmt.json.http.SuccessfulPingResponse;
import com.amazon.dmt.json.http.SuccessfulResponse;
import com.amazon.dmt.json.http.WarningResponse;
import com.amazon.dmt.json.subtask.SubTaskProgressState;
import com.amazon.dmt.json.task.TaskStatus;
import com.amazon.dmt.logs.CommonConst;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LogContext;
import com.amazon.dmt.logs.LogService;
import com.amazon.dmt.tools.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

/**
 * One resource instance serves all requests, so handlers share only the controller's state and
 * nothing per request beyond the injected Request.
 */
@Path("/extractor")
@PermitAll
@Singleton
public class ExtractorJsonService {

    /**
     * These title and message strings go into every warning and failure body built below. The
     * failure builders pair ACTION_FAILED with ACTION_CANNOT_BE_COMPLETED, and the warning builder
     * pairs ACTION_COMPLETED with ACTION_COMPLETED_WITH_WARNING.
     */
    public static final String ACTION_FAILED = "Action failed";
    public static final String ACTION_COMPLETED = "Action completed";
    public static final String ACTION_CANNOT_BE_COMPLETED = "Action cannot be completed";
    public static final String ACTION_COMPLETED_WITH_WARNING = "Action completed with warning";
    /**
     * These strings are passed unchanged as the documentation field: the error one into
     * FailureSimpleResponse and FailureDetailResponse, the warning one into WarningResponse.
     */
    public static final String HTTP_LINK_TO_DOCUMENTATION_ON_ERROR = "http:link.to.documentation/on/error";
    public static final String HTTP_LINK_TO_DOCUMENTATION_ON_WARNING = "http:link.to.documentation/on/warning";

    @Context
    private Request request;

    public ExtractorJsonService(@Context SecurityContext securityContext) {
    }

    /**
     * Answers 400 with a simple error when the path id doesn't match the stored extractor ID. The
     * message tells apart "not registered" (no stored ID) from "registered with another id".
     * Otherwise it answers 200 with the ping body of version, state, state messages, active times
     * and registration date.
     */
    @Path("{version}/agents/{id}/actions/ping")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response ping(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        // The one-argument isIncorrectAgentId also returns true when no extractor ID is stored, so
        // an unregistered agent always fails here, whatever id is sent.
        if (isIncorrectAgentId(id)) {
            return buildSimpleDetailResponse(
                    DmtResourceController.getInstance().getExtractorId() == null
                            ? new Error("The agent isn't registered.")
                            : new Error("Invalid agent identifier (" + id + "). " +
                            "The agent is registered with another id (" +
                            DmtResourceController.getInstance().getExtractorId() + ")")
            );
        }

        return buildSuccessfulPingResponse();
    }


    /**
     * Checks the agent without changing anything. The path id must equal the body agent's id. Once
     * the agent has any state other than UNKNOWN, the id must also equal the stored extractor ID.
     * Finally every target endpoint in the body is validated, and all failures are returned
     * together in one 400 body.
     */
    @Path("{version}/agents/{id}/actions/test")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response testAgent(
            final Agent agent,
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        // The first flag is true when the path id is null or empty, and the second when the body
        // or its id is null. Either one makes the method return before id.equals runs, so the
        // comparison never dereferences a null.
        final boolean hasId = null == id || "".equals(id);
        final boolean hasAgent = null == agent || null == agent.getId();
        if (hasId || hasAgent || !id.equals(agent.getId())) {
            return buildFailureDetailResponse(new DetailError("Incorrect agent id",
                    "Cannot test agent with id " + id));
        }

        DetailError inconsistentExtractor = null;
        // An agent still in UNKNOWN may be tested under any ID. After registration the ID must
        // match. Example: stored as "a1" and tested as "a2" gives 400 with "registered with
        // another id (a1)".
        if (DmtResourceController.getInstance().getExtractorState() != ExtractorState.UNKNOWN &&
                !id.equals(DmtResourceController.getInstance().getExtractorId())) {
            return buildFailureDetailResponse(new DetailError("Incorrect agent id",
                    DmtResourceController.getInstance().getExtractorId() == null
                            ? "The agent isn't registered."
                            : "The agent is registered with another id (" +
                            DmtResourceController.getInstance().getExtractorId() + ")"));
        }

        // Holds one DetailError per invalid target in target order. An empty list means every
        // target passed, or that no targets were given.
        List<DetailError> locationValidation = validateLocation(agent);

        if (!locationValidation.isEmpty()) {
            if (null != inconsistentExtractor) {
                locationValidation.add(0, inconsistentExtractor);
            }
            return buildFailureDetailResponse(
                    locationValidation.toArray(new DetailError[locationValidation.size()]));
        }

        return buildSuccessfulPingResponse();
    }

    /**
     * Follows one of three paths by agent state. In WAITING_FOR_RECOVERY, an agent with the stored
     * name takes over the existing storage. In any other known state, or when an ID is already
     * stored, the request is refused. Otherwise, in a fresh UNKNOWN agent, the targets are
     * validated and doRegistration stores name, id, description and FS location.
     */
    @Path("{version}/agents/{id}/actions/register")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response register(
            final Agent agent,
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        final DmtResourceController controller = DmtResourceController.getInstance();
        final ExtractorState extractorState = controller.getExtractorState();
        final String extractorId = controller.getExtractorId();
        final String extractorName = controller.getExtractorName();

        if (extractorState == ExtractorState.WAITING_FOR_RECOVERY) {
            // During recovery the match is by agent name, not by ID, so a request with a new ID
            // can replace the old registration as long as the name equals the stored extractor
            // name.
            if (extractorName.equals(agent.getName())) {
                try {
                    controller.replaceExtractor(agent.getId(), agent.getDescription());
                } catch (DmtExtractorException ex) {
                    String errMessage =
                            "The agent storage is leased by another agent till " +
                                    controller.getLeaseEndTime();
                    return buildSimpleDetailResponse(new Error("Operation not permitted. " + errMessage));
                }
                return buildSuccessfulPingResponse();
            } else {
                return buildSimpleDetailResponse(new Error("Cannot store agent identifier. Operation not " +
                        "permitted."));
            }
        } else if (extractorState != ExtractorState.UNKNOWN || extractorId != null) {
            return buildSimpleDetailResponse(new Error("Cannot store agent identifier. Operation not permitted."));
        }

        List<DetailError> locationValidation = validateLocation(agent);
        // Target validation runs before anything is stored, so an invalid target leaves the agent
        // unregistered and returns all target errors in a detailed 400.
        if (!locationValidation.isEmpty()) {
            return buildFailureDetailResponse(
                    locationValidation.toArray(new DetailError[locationValidation.size()]));
        }

        try {
            doRegistration(agent);
        } catch (DmtInvalidConfigException | DmtExtractorException e) {
            final String errMessage = "Cannot register the agent. Reason: " + e.getMessage();
            return buildSimpleDetailResponse(new Error("Operation not permitted. " + errMessage));
        }
        return buildSuccessfulPingResponse();
    }

    /**
     * Refuses with 400 when the agent was never registered, or when a stored ID differs from the
     * path id. A missing stored ID with a known state passes the check. On success it returns a
     * SuccessfulResponse whose status carries an empty message array.
     */
    @Path("{version}/agents/{id}/actions/unregister")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response unRegister(
            final Agent registerAgentInfo,
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        final DmtResourceController instance = DmtResourceController.getInstance();
        if (instance.getExtractorState() == ExtractorState.UNKNOWN ||
                (instance.getExtractorId() != null && !instance.getExtractorId().equals(id))) {
            return buildSimpleDetailResponse(new Error("Invalid agent id"));
        }

        try {
            // Failures are logged with their stack trace before the 400 is returned. Any other
            // exception from the controller propagates to the JAX-RS runtime.
            instance.unRegisterExtractor();
        } catch (DmtInvalidConfigException | DmtExtractorException e) {
            final String errMessage = "Cannot unregister the agent. Reason: " + e.getMessage();
            Log.writeError(errMessage, e);
            return buildSimpleDetailResponse(new Error("Operation not permitted. " + errMessage));
        }
        return buildSuccessfulResponse();
    }

    /**
     * The ID is checked only when one is stored. After that, only WAITING_FOR_RECOVERY and
     * FAILED_TO_RECOVER are accepted, so a failed recovery can be retried. The answer is 202
     * Accepted with the ping body, which shows the state as it is when the response is built.
     */
    @Path("{version}/agents/{id}/actions/recover")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response recover(
            final TaskEndpoints recoveryAgentInfo,
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        final DmtResourceController controller = DmtResourceController.getInstance();
        final ExtractorState state = controller.getExtractorState();

        if (controller.getExtractorId() != null && !controller.getExtractorId().equals(id)) {
            return buildSimpleDetailResponse(new Error("Invalid agent id"));
        }

        if (state != ExtractorState.WAITING_FOR_RECOVERY &&
                state != ExtractorState.FAILED_TO_RECOVER) {
            return buildSimpleDetailResponse(new Error("Invalid agent state " +
                    state.toString()));
        }

        // Whatever happens inside recoverAgent, this handler answers 202. Any later outcome is
        // visible only through the state reported by ping.
        controller.recoverAgent(recoveryAgentInfo);
        return buildSuccessfulPingResponse(Response.Status.ACCEPTED);
    }

    /**
     * Uses the same ID check and messages as ping, then returns the controller's snowball statuses
     * wrapped in a Snowballs entity with 200.
     */
    @Path("{version}/agents/{id}/actions/snowballs")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response getSnowballs(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {
        final DmtResourceController resController = DmtResourceController.getInstance();
        if (isIncorrectAgentId(id)) {
            return buildSimpleDetailResponse(
                    resController.getExtractorId() == null
                            ? new Error("The agent isn't registered.")
                            : new Error("Invalid agent identifier (" + id + "). " +
                            "The agent is registered with another id (" +
                            resController.getExtractorId() + ")"));
        }

        Snowballs snowballs = new Snowballs(resController.getSnowballsStatuses());

        return buildResponse(Response.Status.OK, snowballs);
    }

    /**
     * Validates a task without storing it. The agent must be ACTIVE. Only subtasks assigned to
     * this agent's name are checked, against the task's source endpoint and the controller's
     * vendor. If no subtask is assigned here, the answer is a 200 warning, not a failure.
     */
    @Path("{version}/tasks/{id}/actions/test")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response testTask(Task task,
                             final @PathParam("version") String version,
                             final @PathParam("id") String id) {
        DmtResourceController resController = DmtResourceController.getInstance();
        if (resController.getExtractorState() == ExtractorState.UNKNOWN) {
            return buildResponse(ResponseType.AGENT_IS_UNREGISTERED);
        }
        if (resController.getExtractorState() != ExtractorState.ACTIVE) {
            return buildSimpleDetailResponse(new Error("Invalid agent state " +
                    resController.getExtractorState().toString()));
        }

        // Selects the subtasks whose assignment matches the extractor name stored in the
        // controller. Subtasks for other agents are ignored by this request.
        List<SubTask> assignedSubTasks = task.getAssignedSubTasks(resController.getExtractorName());
        if (assignedSubTasks.isEmpty()) {
            return buildWarningDetailResponse(
                    new DetailError("sub-tasks", "Unable to identify assigned sub-task"));
        }

        // validate and assign the SSL settings
        resController.createSSL(task);

        // validate sub-task(s)
        final List<ValidationResult> validationResults =
                resController.validateSubTasks(task.getEndpoints().getSource(), assignedSubTasks, resController.getVendor());

        // build error report, if any
        final List<ValidationResult> validationNegativeResults =
                validationResults.stream().filter(r -> !r.isValid()).collect(Collectors.toList());

        // Stays null when every result is valid. Both branches below that read it run only when at
        // least one result is invalid.
        DetailError[] errors = null;
        if (!validationNegativeResults.isEmpty()) {
            errors = new DetailError[validationNegativeResults.size()];
            for (ValidationResult r : validationNegativeResults) {
                errors[validationNegativeResults.indexOf(r)] =
                        new DetailError(r.getField(), r.getId(), r.getMessage());
            }
        }

        // report final status code
        if (!validationNegativeResults.isEmpty() && validationNegativeResults.size() == validationResults.size()) {
            return buildFailureDetailResponse(errors);
        }
        if (!validationNegativeResults.isEmpty() && validationNegativeResults.size() < validationResults.size()) {
            return buildWarningDetailResponse(errors);
        }
        return buildResponse(Response.Status.OK);
    }

    /**
     * Creates and stores a task, in this order: agent state, assigned subtasks, duplicate ID, full
     * Validator.validate, doCreateTask, a check that the controller now holds the task, and then
     * task validation. A created task always answers 202, whatever the later validation finds.
     */
    @Path("{version}/tasks/{id}")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response createTask(
            Task task,
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        if (DmtResourceController.getInstance().getExtractorState() == ExtractorState.UNKNOWN) {
            return buildResponse(ResponseType.AGENT_IS_UNREGISTERED);
        }
        if (DmtResourceController.getInstance().getExtractorState() != ExtractorState.ACTIVE) {
            return buildSimpleDetailResponse(new Error("Invalid agent state " +
                    DmtResourceController.getInstance().getExtractorState().toString()));
        }

        List<SubTask> assignedSubTasks = task.getAssignedSubTasks(DmtResourceController.getInstance().getExtractorName());
        if (assignedSubTasks.isEmpty()) {
            return buildWarningDetailResponse(
                    new DetailError("sub-tasks", "Unable to identify assigned sub-task"));
        }
        // The duplicate check comes before validation, so a repeated POST with an existing task ID
        // fails with "Duplicate task ID" even when the body is valid.
        if (isExistTask(task.getId())) {
            return buildFailureDetailResponse(new DetailError("Task", "Duplicate task ID"));
        }

        // Validator.validate checks the whole task against this agent's name and vendor. Only its
        // single result is reported, as one DetailError.
        ValidationResult validationResult = Validator.validate(task, DmtResourceController.getInstance().getExtractorName(), DmtResourceController.getInstance().getVendor());
        if (!validationResult.isValid())
            return buildFailureDetailResponse(
                    new DetailError(validationResult.getField(),
                            validationResult.getId(),
                            validationResult.getMessage()));

        // create task
        final TaskInfo taskInfo = doCreateTask(task);
        // doCreateTask stores nothing and returns null when construction, createSSL or observer
        // registration throws. This presence check turns that case into a 400 instead of a silent
        // 202.
        if (!isExistTask(task.getId())) {
            return buildFailureDetailResponse(new DetailError("Task", "Unable to create the task"));
        }

        // validate the created task
        if (taskInfo != null) {
            // The outcome of validateTask doesn't change the 202 returned below. Callers see it
            // only through later status requests.
            DmtResourceController.getInstance().validateTask(taskInfo);
        }
        return buildResponse(Response.Status.ACCEPTED);
    }

    /**
     * Starts a task only from CREATED; every other state gives a 400 naming the state. Subtasks
     * already in FAILED are reported as a 200 warning, while startTask is still called for the
     * task.
     */
    @Path("{version}/tasks/{id}/actions/start")
    @POST
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response startTask(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        DmtResourceController resController = DmtResourceController.getInstance();
        final TaskInfo taskInfo = resController.getTaskInfo(id);
        final TaskState taskState = taskInfo.getState();
        switch (taskState) {
            case CREATED:
                // The error details are collected before startTask runs, so the warning lists
                // subtasks that were FAILED before the start request.
                DetailError[] errors = getErrorDetails(taskInfo);

                resController.startTask(taskInfo);
                return errors != null && errors.length != 0
                        ? buildWarningDetailResponse(errors)
                        : buildResponse(Response.Status.OK);
            default:
                return buildFailureDetailResponse(
                        new DetailError("Task", "Invalid task state: " + taskState.toString()));
        }
    }

    /**
     * Refreshes the task state only while the task is STARTING, RUNNING or STOPPING. Tasks in
     * other states are reported as stored. The per-subtask status built by createTaskStatus is
     * returned with 200.
     */
    @Path("{version}/tasks/{id}/actions/status")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response getTaskStatus(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        final TaskInfo taskInfo = DmtResourceController.getInstance().getTaskInfo(id);
        if (EnumSet.of(TaskState.STOPPING,
                TaskState.RUNNING,
                TaskState.STARTING).contains(taskInfo.getState()))
            taskInfo.updateTaskState();

        final TaskStatus taskStatus = createTaskStatus(id);
        return buildResponse(Response.Status.OK, taskStatus);
    }

    /**
     * updateTaskState runs first so that a task that has just finished is seen in its final state.
     * Only STOPPED, FAILED and COMPLETED tasks can be resumed; others get a 400 naming the state.
     */
    @Path("{version}/tasks/{id}/actions/resume")
    @POST
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response resumeTask(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        final TaskInfo taskInfo = DmtResourceController.getInstance().getTaskInfo(id);
        taskInfo.updateTaskState();
        final TaskState taskState = taskInfo.getState();
        switch (taskState) {
            case STOPPED:
            case FAILED:
            case COMPLETED:
                DmtResourceController.getInstance().resumeTask(taskInfo);
                return buildResponse(Response.Status.OK);
            default:
                return buildFailureDetailResponse(
                        new DetailError("Task", "Invalid task state: " + taskState.toString()));
        }
    }

    /**
     * Accepts the same three terminal states as resume, after refreshing the state. It refuses
     * when any subtask filters its rows, or when the task uses a snowball that isn't in the
     * WithCustomer state. Only then does it call restartTask and answer 200.
     */
    @Path("{version}/tasks/{id}/actions/restart")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response restartTask(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        DmtResourceController resController = DmtResourceController.getInstance();
        final TaskInfo taskInfo = resController.getTaskInfo(id);
        taskInfo.updateTaskState();
        final TaskState taskState = taskInfo.getState();
        switch (taskState) {
            case STOPPED:
            case FAILED:
            case COMPLETED:
                // A single subtask with a non-empty fromName or whereCondition blocks the restart
                // of the whole task. Null and empty strings both count as no filter.
                boolean hasWhereClause = Arrays.stream(taskInfo.getTask().getSubTasks()).anyMatch(
                        st -> (st.getFromName() != null && !st.getFromName().isEmpty())
                                || (st.getWhereCondition() != null && !st.getWhereCondition().isEmpty())
                );
                if(hasWhereClause){
                    return buildFailureDetailResponse(
                            new DetailError("Task", "The task cannot be restarted because some of its subtasks have filtering conditions."));
                }

                // The snowball check is made only for tasks that use a snowball, so other tasks
                // skip the call to isSnowballWithCustomer.
                if (taskInfo.isUsingSnowball() && !resController.isSnowballWithCustomer(taskInfo)) {
                        DetailError detailError = new DetailError("Task","The task cannot be restarted because it uses snowball and the last one isn't in 'WithCustomer' state.");
                        return buildFailureDetailResponse(detailError);
                }

                resController.restartTask(taskInfo);
                return buildResponse(Response.Status.OK);
            default:
                return buildFailureDetailResponse(
                        new DetailError("Task", "Invalid task state: " + taskState.toString()));
        }
    }

    /**
     * The task's own state isn't checked here. Any existing, non-deleted task on an ACTIVE agent
     * is passed to the controller, and the answer is always 202.
     */
    @Path("{version}/tasks/{id}/actions/stop")
    @POST
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response stopTask(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        DmtResourceController.getInstance().stopTask(id);
        return buildResponse(Response.Status.ACCEPTED);
    }

    /**
     * Returns the task's log archive as a binary download, with headers for agent name, task ID,
     * file name and file length. A missing archive path gives a 400.
     */
    @Path("{version}/tasks/{id}/actions/log")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response getTaskLog(@PathParam("version") String version,
                               @PathParam("id") String id) {
        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        java.nio.file.Path logZipFile = DmtResourceController.getInstance().getTaskLog(id);
        if (logZipFile != null) {
            // The runtime calls write after this method has returned, so the file is opened only
            // while the body is being sent. If the file disappears in between,
            // Files.newInputStream throws an IOException at that point.
            StreamingOutput streamingOutput = new StreamingOutput() {
                @Override
                public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                    // try-with-resources closes only the file stream. The output stream belongs to
                    // the runtime and is flushed but never closed here.
                    try (InputStream inputStream = Files.newInputStream(logZipFile)) {
                        FileUtils.copyInputStreamToOutputStream(inputStream, outputStream);
                    }

                    outputStream.flush();
                }
            };

            String logZipFileName = logZipFile.getFileName().toString();
            return Response
                    .ok(streamingOutput, MediaType.APPLICATION_OCTET_STREAM)
                    .header("agentName", DmtResourceController.getInstance().getExtractorName())
                    .header("taskId", id)
                    .header("zipLogFileName", logZipFileName)
                    .header("zipLogFileLength", Long.toString(logZipFile.toFile().length()))
                    .header("content-disposition", "attachment; filename = " + logZipFileName)
                    .build();
        }

        // Reached when the controller returns no path for the task, for example when no log
        // archive exists.
        return buildFailureDetailResponse(
                new DetailError("TaskLog", "The log file is not found for the task: " + id));
    }

    /**
     * Deletion is delegated to the controller and answered with 202. A task already marked DELETED
     * fails validateRequest as an invalid task ID, so a second delete gets a 400.
     */
    @Path("{version}/tasks/{id}")
    @DELETE
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response deleteTask(
            final @PathParam("version") String version,
            final @PathParam("id") String id) {

        Response validateResult = validateRequest(id);
        if (validateResult != null)
            return validateResult;

        DmtResourceController.getInstance().deleteTask(id);
        return buildResponse(Response.Status.ACCEPTED);
    }

    /**
     * Returns null when the request may go on, or a ready-made 400 otherwise. UNKNOWN is checked
     * first, so an unregistered agent reports "Agent is unregistered." and not an invalid state.
     */
    private Response validateRequest(ExtractorState allowedState) {
        if (DmtResourceController.getInstance().getExtractorState() == ExtractorState.UNKNOWN) {
            return buildResponse(ResponseType.AGENT_IS_UNREGISTERED);
        }

        if (DmtResourceController.getInstance().getExtractorState() != allowedState) {
            return buildResponse(ResponseType.INVALID_AGENT_STATE);
        }

        return null;
    }

    /**
     * The agent must be ACTIVE. A null taskId skips the task lookup. A missing task, or one in
     * DELETED, gives the invalid task ID response. When this returns null, the task handlers fetch
     * the same TaskInfo and use it directly, relying on this check having found it.
     */
    private Response validateRequest(String taskId) {

        Response resp = validateRequest(ExtractorState.ACTIVE);
        if (resp != null) {
            return resp;
        }

        if (taskId != null) {
            TaskInfo taskInfo = DmtResourceController.getInstance().getTaskInfo(taskId);
            if (taskInfo == null || taskInfo.getState() == TaskState.DELETED) {
                return buildResponse(ResponseType.INVALID_TASK_ID);
            }
        }

        return null;
    }

    /**
     * The entity is set only when it is non-null, so status-only answers go out with an empty
     * body.
     */
    private Response buildResponse(Response.Status status, Object entity) {
        Response.ResponseBuilder rb = Response.status(status);
        if (entity != null) {
            rb.entity(entity);
        }
        return rb.build();
    }

    private Response buildResponse(Response.Status status) {
        return buildResponse(status, null);
    }

    /**
     * Turns an internal ResponseType into a 400 body. An invalid task ID uses the detailed failure
     * shape; the two agent cases use the simple error shape. The default branch throws for any
     * enum value added without a case here.
     */
    private Response buildResponse(ResponseType responseType) {
        switch (responseType) {
            case INVALID_TASK_ID:
                final DetailError de = new DetailError("Task", "Task does not exists, invalid task ID");
                return buildFailureDetailResponse(de);
            case AGENT_IS_UNREGISTERED:
                Error error = new Error("Agent is unregistered.");
                return buildSimpleDetailResponse(error);
            case INVALID_AGENT_STATE:
                return buildSimpleDetailResponse(new Error("Invalid agent state " +
                        DmtResourceController.getInstance().getExtractorState().toString()));
            default:
                throw new IllegalArgumentException("Unknown ResponseType: " + responseType.toString());
        }
    }

    /**
     * The body carries the agent version, the state from retrieveExtractorState as its lowercased
     * enum name (ACTIVE becomes "active"), the state messages, the total and current active times
     * as decimal strings, and the registration date.
     */
    private Response buildSuccessfulPingResponse(Response.Status status) {
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(new SuccessfulPingResponse(DmtResourceController.getInstance().getAgentVersion(),
                new Status(DmtResourceController.getInstance().retrieveExtractorState().name().toLowerCase(),
                        DmtResourceController.getInstance().getExtractorStateMessages()),
                Long.toString(DmtResourceController.getInstance().getAgentTotalActiveTime()),
                Long.toString(DmtResourceController.getInstance().getAgentActiveTime()),
                DmtResourceController.getInstance().getAgentRegistrationUtcDate()));
        return rb.build();
    }

    private Response buildSuccessfulPingResponse() {
        return buildSuccessfulPingResponse(Response.Status.OK);
    }

    /**
     * Passes an empty array, not null, so the status in a plain success always carries a messages
     * array.
     */
    private Response buildSuccessfulResponse() {
        return buildSuccessfulResponse(new String[0]);
    }

    /**
     * A null message is passed on as a null array, not as an array holding null.
     */
    private Response buildSuccessfulResponse(String message) {
        return buildSuccessfulResponse(null == message ? null : new String[]{message});
    }

    private Response buildSuccessfulResponse(String[] messages) {
        Response.ResponseBuilder rb = Response.status(Response.Status.OK);
        rb.entity(new SuccessfulResponse(DmtResourceController.getInstance().getAgentVersion(),
                new Status(DmtResourceController.getInstance().retrieveExtractorState().name().toLowerCase(), messages)));
        return rb.build();
    }

    private Response buildWarningDetailResponse(DetailError error) {
        return buildWarningDetailResponse(null == error ? null : new DetailError[]{error});
    }

    /**
     * Warnings use 200 OK. A null or empty error array leaves out the body entirely, giving a bare
     * 200. When errors are present they are also logged at info level.
     */
    private Response buildWarningDetailResponse(DetailError[] errors) {
        Response.ResponseBuilder rb = Response.status(Response.Status.OK);
        if (errors != null && errors.length > 0) {
            rb.entity(new WarningResponse(ACTION_COMPLETED, ACTION_COMPLETED_WITH_WARNING,
                    HTTP_LINK_TO_DOCUMENTATION_ON_WARNING, errors));
            Log.writeInfo("WarningDetailResponse: %s", Arrays.toString(errors));
        }
        return rb.build();
    }

    /**
     * The fully qualified type is needed here because the simple name Error also names
     * java.lang.Error.
     */
    private Response buildSimpleDetailResponse(com.amazon.dmt.json.http.Error error) {
        return buildSimpleDetailResponse(null == error ? null : new Error[]{error});
    }

    /**
     * Simple failures answer 400 with an array of Error messages. As with the other builders, a
     * null or empty array sends a 400 with no body.
     */
    private Response buildSimpleDetailResponse(com.amazon.dmt.json.http.Error errors[]) {
        Response.ResponseBuilder rb = Response.status(Response.Status.BAD_REQUEST);
        if (errors != null && errors.length > 0) {
            rb.entity(new FailureSimpleResponse(ACTION_FAILED, ACTION_CANNOT_BE_COMPLETED,
                    HTTP_LINK_TO_DOCUMENTATION_ON_ERROR, errors));
            Log.writeInfo("SimpleDetailResponse: %s", Arrays.toString(errors));
        }
        return rb.build();
    }

    private Response buildFailureDetailResponse(DetailError detailError) {
        return buildFailureDetailResponse(null == detailError ? null : new DetailError[]{detailError});
    }

    /**
     * Detailed failures answer 400 with DetailError entries that carry a field, an optional ID and
     * a message. Task, validation and location errors use this shape.
     */
    private Response buildFailureDetailResponse(DetailError[] detailErrors) {
        Response.ResponseBuilder rb = Response.status(Response.Status.BAD_REQUEST);
        if (detailErrors != null && detailErrors.length > 0) {
            rb.entity(new FailureDetailResponse(ACTION_FAILED, ACTION_CANNOT_BE_COMPLETED,
                    HTTP_LINK_TO_DOCUMENTATION_ON_ERROR, detailErrors));
            Log.writeInfo("FailureDetailResponse: %s", Arrays.toString(detailErrors));
        }
        return rb.build();
    }

    /**
     * Asks the controller whether it holds a TaskInfo for the ID. A DELETED task still counts as
     * existing here, unlike in validateRequest.
     */
    private boolean isExistTask(String id) {

        return DmtResourceController.getInstance().containsTaskInfo(id);
    }

    @Deprecated
    private boolean isInAnyState(TaskInfo taskInfo, TaskState[] taskStates) {
        return 0L != Arrays.stream(taskStates)
                .filter(taskState -> taskState == taskInfo.getState()).count();
    }

    /**
     * Builds and stores a TaskInfo. A per-task logger is created when global task logging and the
     * task's log mode are both on. Only subtasks assigned to this agent become SubTaskInfo entries
     * in CREATING state. The result is null when there are none, when task is null, or when
     * construction throws.
     */
    private TaskInfo doCreateTask(Task task) {
        List<SubTaskInfo> list = null;
        TaskInfo taskInfo = null;
        LogContext logContext = null;
        final String extractorName = DmtResourceController.getInstance().getExtractorName();

        if (task != null) {
            try {
                // If creating the logger fails, the error is logged and creation goes on.
                // logContext then stays null, but the TaskInfo below is still built with it
                // whenever both flags are true.
                if (CommonConst.isTaskLoggingMode() && task.isLogMode()) {
                    logContext = new LogContext(task.getId(), extractorName);
                    LogService.getInstance().createLoggerOf(logContext);
                }
            } catch (IOException e) {
                Log.writeError(e);
            }

            Log.writeInfo(LogContextType.TASK_LOGGING, task.getId(), "Start creating a new task (id=%s)",
                    task.getId());

            if (task.getSubTasks() != null && task.getSubTasks().length > 0) {
                Function<SubTask, SubTaskInfo> mapper = subTask -> {
                    // The mapper returns null for subtasks that belong to other agents, and the
                    // filter below drops them. Example: on agent A, subtasks for agents A, B and A
                    // give two SubTaskInfo entries.
                    if (!extractorName.equals(subTask.getAgentName())) {
                        Log.writeInfo(LogContextType.TASK_LOGGING, task.getId(),
                                "SubTask %s is skipped. subTask.getAgentName=%s, ExtractorName=%s",
                                subTask.getId(), subTask.getAgentName(), extractorName);
                        return null;
                    }
                    return new SubTaskInfo(subTask, SubTaskState.CREATING);
                };
                list = Arrays.stream(task.getSubTasks())
                        .map(mapper)
                        .filter(Objects::nonNull).collect(Collectors.toList());
            } else {
                list = new ArrayList<>();
            }

            // The list is never null at this point. An empty list, with no subtask for this agent,
            // returns null before any TaskInfo is built.
            if (list == null || list.isEmpty())
                return null;
            try {
                if (CommonConst.isTaskLoggingMode() && task.isLogMode()) {
                    taskInfo = new TaskInfo(task, TaskState.CREATING, list, logContext);
                } else {
                    taskInfo = new TaskInfo(task, TaskState.CREATING, list);
                }
                DmtResourceController.getInstance().createSSL(taskInfo.getTask());
                // The storage keeper is attached as an observer before putTaskInfo. By the time
                // other handlers can find the task, its changes already reach the storage keeper.
                taskInfo.addObserver(DmtResourceController.getInstance().getStorageKeeper());

                // Storing is the last step. If any step above throws, the task is not stored,
                // which createTask detects through isExistTask.
                DmtResourceController.getInstance().putTaskInfo(task.getId(), taskInfo);

            } catch (Exception e) {
                Log.writeInfo("%s", e.getMessage());
                Log.writeError(e);
            }
        }

        return taskInfo;
    }

    /**
     * Builds the EXTRACT action from the subtask's own state and extracting progress, with one
     * message chosen by state. The LOB fields are filled only when LOBs are extracted
     * asynchronously; otherwise they stay null in the action.
     */
    private Action getExtractAction(SubTaskInfo sti) {
        SubTaskState modeState = null;
        ExtractingProgress modeExtractingProgress = null;
        List<String> messages = null;

        Boolean extractingLOBs = null;
        SubTaskState lobModeState = null;
        ExtractingProgress lobModeExtractingProgress = null;
        List<String> lobMessages = null;

        SubTaskState stiState = sti.getState();
        modeState = stiState;

        ExtractingProgress extractingProgress = sti.getExtractingProgress();
        long extractingElapsedTime = sti.getExtractingProcessingTime();
        // A processed row count of -1 means progress isn't available yet. All counters are then
        // reported as zero instead of copying raw values.
        if (extractingProgress.getProcessedRowNum() == -1) {
            modeExtractingProgress = new ExtractingProgress(0.0, 0L, 0L, 0L, 0L, 0);
        } else {
            modeExtractingProgress = new ExtractingProgress(extractingProgress.getProgress(),
                    extractingProgress.getProcessedRowNum(),
                    extractingProgress.getTotalRows(),
                    extractingProgress.getTotalBytes(),
                    extractingProgress.getFetchedBytes(),
                    extractingElapsedTime);
        }
        switch (stiState) {
            case CREATED:
                messages = Collections.singletonList("The subtask isn't started yet.");
                break;
            case FAILED:
                // The failure text prefers the extracting info's message. Objects.toString falls
                // back to the subtask's error message when that message is null.
                messages = Collections.singletonList(String.format("Extracting table %s failed with the error:\n%s",
                        sti.getSubTaskDescription(), Objects.toString(sti.getExtractingInfo().getMessage(), sti.getErrorMessage())));
                break;
            default:
                messages = Collections.singletonList(String.format("Extracting table %s", sti.getSubTaskDescription()));
                break;
        }

        //extractingLOBs
        extractingLOBs = sti.isExtractingLOBs() && sti.getLobCount() > 0;
        if (sti.isLOBExtractingAsynchronously()) {
            ProcessingInfo lobExtractingInfo = sti.getLOBExtractingInfo();
            ProcessingState processingState = lobExtractingInfo.getState();
            ExtractingProgress lobExtractingProgress = sti.getLobExtractingProgress();

            // Both a missing LOB progress and a negative processed count give zero counters.
            if (lobExtractingProgress == null || lobExtractingProgress.getProcessedRowNum() < 0) {
                lobModeExtractingProgress = new ExtractingProgress(0.0, 0L, 0L, 0L, 0L, 0L);
            } else {
                lobModeExtractingProgress = new ExtractingProgress(lobExtractingProgress.getProgress(),
                        lobExtractingProgress.getProcessedRowNum(),
                        lobExtractingProgress.getTotalRows(),
                        lobExtractingProgress.getTotalBytes(),
                        lobExtractingProgress.getFetchedBytes(),
                        sti.getLobExtractingProcessingTime());
            }

            // Maps the LOB processing state onto subtask states. Any state not listed takes the
            // main subtask state and gets the running message.
            switch (processingState) {
                case RUNNING:
                    lobModeState = SubTaskState.RUNNING;
                    lobMessages = Collections.singletonList(String.format("LOB extracting table %s",
                            sti.getSubTaskDescription()));
                    break;
                case COMPLETED:
                    lobModeState = SubTaskState.COMPLETED;
                    lobMessages = Collections.singletonList("The subtask is completed yet.");
                    break;
                case STOPPED:
                    lobModeState = SubTaskState.STOPPED;
                    lobMessages = Collections.singletonList("The subtask is stopped yet.");
                    break;
                case FAILED:
                    lobModeState = SubTaskState.FAILED;
                    lobMessages = Collections.singletonList(String.format("Failed due to failing related LOB extracting task."));
                    break;
                default:
                    lobModeState = stiState;
                    lobMessages = Collections.singletonList(String.format("LOB extracting table %s",
                            sti.getSubTaskDescription()));
                    break;
            }
        }

        if (modeState != null && modeExtractingProgress != null) {
            return new Action(Mode.EXTRACT.toString(),
                    modeState.name().toLowerCase(),
                    modeExtractingProgress,
                    messages != null ? messages.toArray(new String[0]) : null, extractingLOBs,
                    lobModeState != null ? lobModeState.name().toLowerCase() : null,
                    lobModeExtractingProgress,
                    lobMessages != null ? lobMessages.toArray(new String[0]) : null);
        }
        return null;
    }

    /**
     * Builds the UPLOAD action. Progress is a row-weighted sum of per-unit upload progress over
     * the subtask's total rows. Example: with 1000 total rows, a 600-row unit at 0.5 and a 400-row
     * unit at 1.0 give 0.3 + 0.4 = 0.7.
     */
    private Action getUploadAction(SubTaskInfo sti) {
        SubTaskState modeState = null;
        ExtractingProgress modeExtractingProgress = null;
        List<String> messages = null;

        Boolean extractingLOBs = null;
        SubTaskState lobModeState = null;
        ExtractingProgress lobModeExtractingProgress = null;
        List<String> lobMessages = null;

        SubTaskState stiState = sti.getState();
        final long totalRows = sti.getExtractingProgress().getTotalRows();
        long uploadingElapsedTime = sti.getUploadingProcessingTime();
        // When the total row count is zero or negative, progress is 0.0 and no division happens.
        final double uploadingProcessedRows = totalRows <= 0 ? 0.0 : sti.getUnitsInfoStream()
                .mapToDouble(stui -> (stui.getUploadingInfo().getProgress() *
                        stui.getUnit().getUnitRowCount()) / totalRows)
                .sum();
        modeState = sti.getUploadingState();
        // A completed upload always reports 1.0, whatever the unit sums add up to.
        if (modeState == SubTaskState.COMPLETED) {
            modeExtractingProgress = new ExtractingProgress(1.0, uploadingElapsedTime);
        } else {
            modeExtractingProgress = new ExtractingProgress(uploadingProcessedRows, uploadingElapsedTime);
            // While upload is still PENDING, a failed extraction keeps the PENDING state with a
            // failure message. A stopped extraction turns the state into STOPPED. In every other
            // case the non-null unit upload messages are passed through.
            if (stiState == SubTaskState.FAILED && modeState == SubTaskState.PENDING) {
                messages = Collections.singletonList("Failed due to failing related extracting task.");
            } else if (stiState == SubTaskState.STOPPED && modeState == SubTaskState.PENDING) {
                modeState = SubTaskState.STOPPED;
                messages = Collections.singletonList("Stopped due to stopping related extracting task.");
            } else {
                messages = sti.getUnitsInfoStream()
                        .map(stui -> stui.getUploadingInfo().getMessage())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        }

        //extractingLOBs
        extractingLOBs = sti.isExtractingLOBs() && sti.getLobCount() > 0;
        // The LOB upload part is filled only when LOB upload entries exist. Any FAILED entry wins
        // and gives 0.0. All COMPLETED gives 1.0. Otherwise progress is computed from uploaded LOB
        // counts.
        List<SubTaskLobInfo> list = sti.getListSubTaskLobInfo();
        if (!list.isEmpty()) {
            long lobUploadingProcessingTime = sti.getLobUploadingProcessingTime();
            if (list.stream()
                    .map(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo().getState())
                    .anyMatch(processingState -> processingState == ProcessingState.FAILED)) {
                lobModeExtractingProgress = new ExtractingProgress(0.0, lobUploadingProcessingTime);
                lobModeState = SubTaskState.FAILED;
                lobMessages = Collections.singletonList("Failed due to failing related LOB uploading task.");
            } else if (list.stream()
                    .map(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo().getState())
                    .allMatch(processingState -> processingState == ProcessingState.COMPLETED)) {
                lobModeExtractingProgress = new ExtractingProgress(1.0, lobUploadingProcessingTime);
                lobModeState = SubTaskState.COMPLETED;
                lobMessages = Collections.singletonList("The LOB uploading tasks are completed yet.");
            } else {
                // Progress is the sum of uploaded LOB counts divided by the subtask's LOB count.
                // Example: counts of 30 and 20 against 200 LOBs give 0.25. A LOB count of zero
                // leaves it at 0.0.
                long uploadCount = list.stream()
                        .mapToLong(subTaskLobInfo -> subTaskLobInfo.getSubTaskLob().getCount()).sum();
                double progress = 0.0;
                if (sti.getLobCount() > 0) {
                    progress = 1.0 * uploadCount / sti.getLobCount();
                }
                lobModeExtractingProgress = new ExtractingProgress(progress, lobUploadingProcessingTime);
                // The count is zero only when every entry is STOPPED or COMPLETED. All-COMPLETED
                // was handled above, so at least one entry is STOPPED here and the whole LOB
                // upload reads as stopped.
                if (list.stream()
                        .map(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo().getState())
                        .filter(processingState -> processingState != ProcessingState.STOPPED)
                        .filter(processingState -> processingState != ProcessingState.COMPLETED).count() == 0) {
                    lobModeState = SubTaskState.STOPPED;
                    lobMessages = Collections.singletonList("The LOB uploading tasks are stopped yet.");
                } else {
                    lobModeState = SubTaskState.RUNNING;
                    lobMessages = Collections.singletonList(String.format("LOB uploading table %s",
                            sti.getSubTaskDescription()));
                }
            }
        }

        if (modeState != null && modeExtractingProgress != null) {
            return new Action(Mode.UPLOAD.toString(),
                    modeState.name().toLowerCase(),
                    modeExtractingProgress,
                    messages != null ? messages.toArray(new String[0]) : null, extractingLOBs,
                    lobModeState != null ? lobModeState.name().toLowerCase() : null,
                    lobModeExtractingProgress,
                    lobMessages != null ? lobMessages.toArray(new String[0]) : null);
        }
        return null;
    }

    /**
     * Builds the TRANSFER action. Transfer is looked at only after upload has COMPLETED. It counts
     * as started when any unit has transferring info whose state isn't UNKNOWN. Progress here is a
     * plain average per unit, not row-weighted, and the elapsed time is -1.
     */
    private Action getTransferAction(SubTaskInfo sti) {
        SubTaskState modeState = null;
        ExtractingProgress modeExtractingProgress = null;
        List<String> messages = null;

        Boolean extractingLOBs = null;
        SubTaskState lobModeState = null;
        ExtractingProgress lobModeExtractingProgress = null;
        List<String> lobMessages = null;

        extractingLOBs = sti.isExtractingLOBs() && sti.getLobCount() > 0;
        SubTaskState stiState = sti.getState();
        SubTaskState uploadingState = sti.getUploadingState();
        if (uploadingState == SubTaskState.COMPLETED) {
            boolean transferIsStarted = sti.getUnitsInfoStream()
                    .anyMatch(stui -> (null != stui.getTransferringInfo()
                            && stui.getTransferringInfo().getState() != ProcessingState.UNKNOWN));
            if (transferIsStarted) {
                // Units without transferring info are left out of the average. Example: units at
                // 1.0, at 0.5 and one without info average to 0.75, which is RUNNING. Only an
                // average of 1.0 or more is COMPLETED.
                double transferProcessedMain = sti.getUnitsInfoStream()
                        .map(SubTaskUnitInfo::getTransferringInfo)
                        .filter(Objects::nonNull)
                        .mapToDouble(ProcessingInfo::getProgress)
                        .average()
                        .orElse(0.0);
                modeExtractingProgress = new ExtractingProgress(transferProcessedMain, -1);
                modeState = transferProcessedMain < 1.0 ? SubTaskState.RUNNING : SubTaskState.COMPLETED;
                messages = sti.getUnitsInfoStream()
                        .map(stui -> null == stui.getTransferringInfo() ? null : stui.getTransferringInfo().getMessage())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                List<SubTaskLobInfo> list = sti.getListSubTaskLobInfo();
                if (!list.isEmpty()) {
                    // LOB transfer progress is averaged the same way over the LOB uploading
                    // entries that have transferring info.
                    double transferProcessedLobs = sti.getLOBUploadingInfo().values().stream()
                            .map(SubTaskLobInfo::getTransferringInfo)
                            .filter(Objects::nonNull)
                            .mapToDouble(ProcessingInfo::getProgress).average().orElse(0.0);
                    lobModeExtractingProgress = new ExtractingProgress(transferProcessedLobs, -1);
                    lobModeState = transferProcessedLobs < 1.0 ? SubTaskState.RUNNING : SubTaskState.COMPLETED;
                    lobMessages = sti.getLOBUploadingInfo().values().stream()
                            .map(stli -> null == stli.getTransferringInfo() ? null : stli.getTransferringInfo().getMessage())
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
            } else {
                // Upload is done but no unit has started transferring: the action is PENDING at
                // 0.0, and any unit messages are still passed through.
                modeState = SubTaskState.PENDING;
                modeExtractingProgress = new ExtractingProgress(0.0, -1);
                messages = sti.getUnitsInfoStream()
                        .map(stui -> null == stui.getTransferringInfo() ? null : stui.getTransferringInfo().getMessage())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                List<SubTaskLobInfo> list = sti.getListSubTaskLobInfo();
                if (!list.isEmpty()) {
                    lobModeExtractingProgress = new ExtractingProgress(0.0, -1);
                    lobModeState = SubTaskState.PENDING;
                }
            }
        } else {
            // Upload isn't complete, so transfer reads 0.0. Extraction and upload both FAILED
            // gives FAILED. Extraction stopped with upload stopped or pending, or extraction
            // completed with upload stopped, gives STOPPED. Anything else is PENDING with no
            // message.
            modeExtractingProgress = new ExtractingProgress(0.0, -1L);
            boolean condition = stiState == SubTaskState.STOPPED &&
                    (uploadingState == SubTaskState.STOPPED || uploadingState == SubTaskState.PENDING);
            if (stiState == SubTaskState.FAILED && uploadingState == SubTaskState.FAILED) {
                modeState = SubTaskState.FAILED;
                messages = Collections.singletonList("Failed due to failing related extracting/uploading task.");
            } else if (condition || (stiState == SubTaskState.COMPLETED && uploadingState == SubTaskState.STOPPED)) {
                modeState = SubTaskState.STOPPED;
                messages = Collections.singletonList("Stopped due to stopping related extracting/uploading task.");
            } else {
                modeState = SubTaskState.PENDING;
            }
        }

        if (modeState != null && modeExtractingProgress != null) {
            return new Action(Mode.TRANSFER.toString(),
                    modeState.name().toLowerCase(),
                    modeExtractingProgress,
                    messages != null ? messages.toArray(new String[0]) : null, extractingLOBs,
                    lobModeState != null ? lobModeState.name().toLowerCase() : null,
                    lobModeExtractingProgress,
                    lobMessages != null ? lobMessages.toArray(new String[0]) : null);
        }
        return null;
    }

    /**
     * Builds the COPY action, which never carries LOB fields. Copying is COMPLETED when finalized,
     * or when the subtask completed with no filled units. No units and a FAILED subtask gives
     * FAILED. Otherwise progress is row-weighted like upload and follows the copying state.
     */
    private Action getCopyAction(SubTaskInfo sti) {
        SubTaskState modeState = null;
        ExtractingProgress modeExtractingProgress = null;
        List<String> messages = null;

        SubTaskState stiState = sti.getState();
        final long totalRows = sti.getExtractingProgress().getTotalRows();
        SubTaskState uploadingState = sti.getUploadingState();
        SubTaskState copyingState = sti.getCopyingState();
        boolean unitIsAbsent = sti.getFilledUnitsInfo().size() == 0;
        long copyingTime = sti.getCopyingProcessingTime();
        if (sti.isCopyingFinalized() || (stiState == SubTaskState.COMPLETED && unitIsAbsent)) {
            // Copying is completed when it is finalized or when the subtask completed with no units to copy.
            modeState = SubTaskState.COMPLETED;
            modeExtractingProgress = new ExtractingProgress(1.0, copyingTime);
        } else if (unitIsAbsent && stiState == SubTaskState.FAILED) {
            // Overall subtask failed, so there are no units to copy.
            modeState = SubTaskState.FAILED;
            modeExtractingProgress = new ExtractingProgress(0.0, copyingTime);
            messages = Collections.singletonList(String.format("Failed due to failing related extracting task."));
        } else {
            // Example: 1000 total rows and two 500-row units both at copy progress 1.0 sum to 1.0.
            // Scaling by 2/3 then gives about 0.667, so the display stays below 100% until copying
            // is finalized.
            double copyingProcessedRows = totalRows <= 0 ? 0.0 : sti.getUnitsInfoStream()
                    .mapToDouble(stui -> (stui.getCopyingInfo().getProgress() *
                            stui.getUnit().getUnitRowCount()) / totalRows)
                    .sum();
            // Scale by units / (units + 1) so the progress doesn't reach 100% before copying is completed.
            copyingProcessedRows = copyingProcessedRows * sti.getFilledUnitsInfo().size()
                    / (sti.getFilledUnitsInfo().size() + 1);

            // The copying state is used as reported, except that a COMPLETED copy forces 1.0 and a
            // PENDING copy may be turned into STOPPED below.
            modeState = copyingState;
            if (modeState == SubTaskState.COMPLETED) {
                modeExtractingProgress = new ExtractingProgress(1.0, copyingTime);
                messages = sti.getUnitsInfoStream()
                        .map(stui -> stui.getCopyingInfo().getMessage())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            } else {
                modeExtractingProgress = new ExtractingProgress(copyingProcessedRows, copyingTime);
                final boolean condition =
                        (stiState == SubTaskState.STOPPED && (uploadingState == SubTaskState.STOPPED ||
                                uploadingState == SubTaskState.PENDING) && modeState == SubTaskState.PENDING);
                // A FAILED copy in a FAILED subtask gets the derived failure message. A PENDING
                // copy becomes STOPPED when extraction stopped while upload was stopped or
                // pending, or when extraction completed but upload stopped.
                if (stiState == SubTaskState.FAILED && modeState == SubTaskState.FAILED) {
                    messages = Collections.singletonList(String.format("Failed due to failing related extracting task."));
                } else if (condition || (stiState == SubTaskState.COMPLETED &&
                        uploadingState == SubTaskState.STOPPED && modeState == SubTaskState.PENDING)) {
                    modeState = SubTaskState.STOPPED;
                    messages = Collections.singletonList(String.format("Stopped due to stopping related extracting task."));
                } else {
                    messages = sti.getUnitsInfoStream()
                            .map(stui -> stui.getCopyingInfo().getMessage())
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
            }
        }
        if (modeState != null && modeExtractingProgress != null) {
            return new Action(Mode.COPY.toString(),
                    modeState.name().toLowerCase(),
                    modeExtractingProgress,
                    messages != null ? messages.toArray(new String[0]) : null, null, null,
                    null, null);
        }
        return null;
    }

    /**
     * Builds the status answer. It first decides whether the task uses a snowball, then builds
     * actions for each subtask in the fixed order EXTRACT, UPLOAD, TRANSFER, COPY, including only
     * the modes the task lists. TRANSFER is added only when a snowball is used.
     */
    private TaskStatus createTaskStatus(String taskId) {
        TaskInfo taskInfo = DmtResourceController.getInstance().getTaskInfo(taskId);

        final List<SubTaskProgressState> subTasks = new ArrayList<>();
        Set<Mode> modes = taskInfo.getTask().getModes();

        boolean isUseSnowball = false;
        try {
            Endpoints endpoints = taskInfo.getTask().getEndpoints();
            List<Endpoint> targets = endpoints.getTargets();
            // Only the first S3 target is looked at. The cast is safe because the filter keeps
            // only targets of type S3.
            S3Endpoint s3 = (S3Endpoint) targets.stream()
                                                .filter(t -> t.getType()== EndpointType.S3)
                                                .findFirst()
                                                .orElse(null);
            if (s3 != null) {
                isUseSnowball = s3.getSnowball() != null;
            }
        } catch (NullPointerException e) {
            // missing endpoints mean no snowball is used
        }

        // The capacity only pre-sizes the action list, with room for one action per mode and one
        // spare.
        final int capacity = Mode.values().length + 1;
        for (SubTaskInfo sti : taskInfo.getSubTaskInfoList()) {
            final List<Action> actions = new ArrayList<>(capacity);
            if (modes.contains(Mode.EXTRACT)) {
                Action extractAction = getExtractAction(sti);
                if (extractAction != null) {
                    actions.add(extractAction);
                }
            }
            if (modes.contains(Mode.UPLOAD)) {
                Action uploadAction = getUploadAction(sti);
                if (uploadAction != null) {
                    actions.add(uploadAction);
                }
            }
            if (modes.contains(Mode.TRANSFER) && isUseSnowball) {
                Action transferAction = getTransferAction(sti);
                if (transferAction != null) {
                    actions.add(transferAction);
                }
            }
            if (modes.contains(Mode.COPY)) {
                Action copyAction = getCopyAction(sti);
                if (copyAction != null) {
                    actions.add(copyAction);
                }
            }
            // Each entry pairs the subtask ID with its actions in mode order. A subtask whose
            // builders returned nothing gets an empty array.
            subTasks.add(new SubTaskProgressState(sti.getSubTask().getId(),
                    actions.stream().filter(Objects::nonNull).toArray(Action[]::new)));
        }

        final TaskStatus taskStatus = new TaskStatus(subTasks);
        return taskStatus;
    }

    private boolean isCorrect(final Agent agent) {
        // True when an agent body is present and carries an ID.
        return agent != null && agent.getId() != null;
    }


    /**
     * True only when the path version exactly equals the agent version. A null agent version
     * always gives false.
     */
    private boolean isResourceVersionCorrect(final @PathParam("version") String version) {
        String extractorVersion = DmtResourceController.getInstance().getAgentVersion();
        return extractorVersion != null && extractorVersion.equals(version);
    }

    /**
     * Only the version decides the result; the id argument is not read.
     */
    private boolean isFailRegisterRequest(final @PathParam("version") String version, final @PathParam("id") String id) {
        return !isResourceVersionCorrect(version);
    }

    /**
     * The path id, the stored extractor ID and the body agent's ID must all be non-empty and
     * equal. Example: stored "a1", path "a1" and body "a2" returns true, meaning incorrect.
     */
    private boolean isIncorrectAgentId(final @PathParam("id") String id, final Agent agent) {
        if (id == null || "".equals(id))
            return true;
        String extractorId = DmtResourceController.getInstance().getExtractorId();
        if (extractorId == null || "".equals(extractorId))
            return true;

        if (!extractorId.equals(id))
            return true;
        if (agent == null || agent.getId() == null)
            return true;
        if (!extractorId.equals(agent.getId()))
            return true;

        return false;
    }

    /**
     * Null and empty strings are treated alike, for both the path id and the stored ID, so an
     * agent without a stored ID rejects every id.
     */
    private boolean isIncorrectAgentId(final @PathParam("id") String id) {
        if (id == null || "".equals(id))
            return true;
        String extractorId = DmtResourceController.getInstance().getExtractorId();
        if (extractorId == null || "".equals(extractorId))
            return true;

        if (!extractorId.equals(id))
            return true;

        return false;
    }

    /**
     * The storage location is the first FS target's location. Optional.get throws
     * NoSuchElementException when the agent has no FS target, so the request must include one.
     */
    private void doRegistration(Agent agent) throws DmtInvalidConfigException, DmtExtractorException {
        final String location = agent.getEndpoints().getTargets().stream()
                .filter(t -> t.getType() == EndpointType.FS)
                .map(endpoint -> ((FileSystemEndpoint) endpoint))
                .map(FileSystemEndpoint::getLocation)
                .findFirst()
                .get();

        DmtResourceController
                .getInstance()
                .registerExtractor(agent.getName(), agent.getId(), agent.getDescription(), location);
    }

    /**
     * Returns one DetailError per subtask currently in FAILED, each with the subtask ID and
     * "Unable to start." followed by its error message. The result is an empty array, never null,
     * when none have failed.
     */
    private DetailError[] getErrorDetails(TaskInfo taskInfo) {

        List<SubTaskInfo> subTaskList = taskInfo.getSubTaskInfoList().stream()
                .filter(subTaskInfo -> subTaskInfo.getState() == SubTaskState.FAILED)
                .collect(Collectors.toList());
        if (subTaskList != null && subTaskList.size() > 0) {
            DetailError[] detailErrors = new DetailError[subTaskList.size()];
            int index = 0;
            for (SubTaskInfo sti : subTaskList) {
                detailErrors[index++] = new DetailError("subTask", sti.getSubTask().getId(),
                        "Unable to start. " + sti.getErrorMessage());
            }
            return detailErrors;
        }

        return new DetailError[0];
    }

    /**
     * Validates every target whatever its type, labelling each failure "Target FS". A missing
     * endpoints object or an empty target list gives an empty result, which callers treat as
     * valid.
     */
    private List<DetailError> validateLocation(Agent agent) {
        List<DetailError> locationValidation = new ArrayList<>();

        final Endpoints endpoints = agent.getEndpoints();
        if (endpoints != null && endpoints.getTargets().size() != 0) {
            for (Endpoint t : endpoints.getTargets()) {
                final ValidationResult validationResult = Validator.validate(t);
                if (!validationResult.isValid()) {
                    locationValidation.add(
                            new DetailError("Target FS", validationResult.getMessage()));
                }
            }
        }
        return locationValidation;
    }

    /**
     * Internal keys for the fixed error answers built by buildResponse(ResponseType). Adding a
     * value needs a matching case there.
     */
    private enum ResponseType {
        INVALID_TASK_ID,
        AGENT_IS_UNREGISTERED,
        INVALID_AGENT_STATE
    }
}
