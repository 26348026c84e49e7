/*
 * Package-private description of one log target: its context type, root folder, rotation file
 * count and size, file name prefix and postfix, and the id that selects it. LogContext implements
 * it and LogService accepts it.
 */
package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

interface ILogContext {

    LogContextType getLogContextType();

    void setLogContextType(LogContextType logContextType);

    String getRootFolderName();

    void setRootFolderName(String rootFolderName);

    int getMaxFileCount();

    void setMaxFileCount(int maxFileCount);

    int getMaxFileSize();

    void setMaxFileSize(int maxFileSize);

    String getFilePrefix();

    void setFilePrefix(String filePrefix);

    String getFilePostfix();

    void setFilePostfix(String filePostfix);

    String getCriterionId();

    void setCriterionId(String criterionId);
}
