/*
 * Lists every outcome and progress signal the downloader reports, each as a numeric code, a
 * message key and readable text. Entries with a key (end, cancel, queue-clear, params-error and
 * others) describe job-level events. Entries with a null key describe per-file results. The last
 * four carry neither key nor text. Codes are not unique: 0, 1, 5, 9, 14 and 15 each appear on
 * several entries, so a code alone cannot identify a constant.
 */
package com.dev.downloader.constant;

public enum ErrorState {
    JobSucDone(0, "__DOWNLOAD_END__", "successfully finished"),
    JobFailDone(1, "__DOWNLOAD_END__", "finished with failure"),
    JobCancel(12, "__DOWNLOAD_END__", "download cancel"),
    JobFailDoneForStorage(5, "__DOWNLOAD_END__", "failure for invalid storage"),
    JobFailDoneForNetwork(15, "__DOWNLOAD_END__", "failure for network exception"),
    JobFailDoneForJvmHeapLow(13, "__DOWNLOAD_END__", "failure for java heap low"),
    JobQueueClear(0, "__DOWNLOAD_QUEUE_CLEAR__", "download queue cleared"),
    JobStart(-1, "__DOWNLOAD_START__", "download start"),

    /**
     * From here to Forbidden, only Cancel and its two append variants carry a key; the others
     * report through code and desc alone.
     */
    Success(0, null, "download suc"),                       // succ
    LinkError(1, null, "link error"),                       // request error
    SizeError(2, null, "size error"),                       // verify error
    HashError(3, null, "md5 or hash error"),                // verify error
    WriteFileError(4, null, "write file error"),            // local write error
    SpaceNotEnough(5, null, "storage not enough"),          // storage error
    DuplicatedDownFile(8, null, "filepath is duplicate or task with same ID exist already"),
    DecompressError(7, null, "decompress error"),
    InternalMemoryNotEnough(9, null, "internal memory not enough"),
    SingleFileTooLargeForInternalMemory(9, null, "file too large for memory"),
    UnknownError(11, null, "unknown error"),                // unknown error
    TaskAlreadyExist(6, null, "same download task already exists"),
    Unauthorized(401, null, "Unauthorized"),
    Forbidden(403, null, "Forbidden"),
    Cancel(0, "__DOWNLOAD_CANCEL__", "download cancel"),
    AppendCancel(0, "__DOWNLOAD_CANCEL__", "append mode download cancel"),
    AppendCancelForNetwork(0, "__DOWNLOAD_CANCEL__", "append mode download cancel for network exception"),
    /**
     * The 1001 to 1006 codes sit apart from the job codes and mark cancel, stop or append requests
     * that did not match the current queue state.
     */
    Cancel_But_No_Downloading(1001, "__DOWNLOAD_CANCEL__", "no downloading tasks"),
    Cancel_But_No_Waiting(1002, "__DOWNLOAD_QUEUE_CLEAR__", "no queuing jobs"),
    Stop_But_No_Appending(1003, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_No_Appending(1004, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_Has_Appending(1005, "__DOWNLOAD_APPEND_ERROR__", "already has appending job"),
    Append_But_Has_Downloading(1006, "__DOWNLOAD_APPEND_ERROR__", "already has download job"),
    Append_But_No_Network(15, "__DOWNLOAD_APPEND_ERROR__", "append error, network lost"),
    ReadContentTimeout(1, null, "read timeout"),
    InvalidParams(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid download param"),
    IdenticalDownloadId(14, "__DOWNLOAD_PARAMS_ERROR__", "already has task with identical download id"),
    ParseParamOOM(14, "__DOWNLOAD_PARAMS_ERROR__", "OOM: memory not enough for param parsing"),
    NoDownfileOrDownlist(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid downfile or downlist"),
    CfgFileDownloadFailed(0, "__DOWNLOAD_CONFIG_ERROR__", "get config file error"),
    InvalidDomain(1, "__DOWNLOAD_DNS_RESOLVE_FAIL__", "invalid domain or dns fail"),
    DnsTimeout(1, null, "dns timeout"),
    CertificateError(111, null, "certificate error"),
    DownloadRetry(0, "__DOWNLOAD_RETRY__", "download retry"),
    InternalMemoryNotEnoughForJob(14, "__DOWNLOAD_PARAMS_ERROR__", "memory limit exceed"),
    NetworkLost(0, "__DOWNLOAD_NETWORK_LOST__", "network lost or link reset"),
    SpaceNotEnoughForJob(0, "__DOWNLOAD_STORAGE_ERROR__", "storage not enough"),
    JavaHeapLow(0, "__DOWNLOAD_JAVA_HEAP_LOW__", "java heap low"),
    LocalCheck(0, "__DOWNLOAD_LOCAL_CHECK__", "checking local files"),
    JobRequestStart(0, "__DOWNLOAD_REQUEST_START__", "download request start"),

    /**
     * Internal markers: Ready, WriteRetry and MultiRangeError use negative codes, and InTheMiddle
     * uses 10. All four leave fn and desc null, so anything printing them gets null.
     */
    Ready(-99, null, null),
    WriteRetry(-100, null, null),
    MultiRangeError(-101, null, null),
    InTheMiddle(10, null, null),
    ;

    /**
     * Stored as short. Every code given here, the largest being 1006, fits without loss.
     */
    public short code;
    public String fn;       // msg code
    public String desc;

    ErrorState(int code, String fn, String desc) {
        // The narrowing cast keeps the constructor taking plain int literals while storing two
        // bytes.
        this.code = (short)code;
        this.fn = fn;
        this.desc = desc;
    }
}
