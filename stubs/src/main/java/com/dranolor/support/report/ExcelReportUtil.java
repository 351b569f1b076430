package com.dranolor.support.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;

/**
 * Replacement (stubs/) of the outside support library's Excel report: fills an .xlsx template with jxls.
 */
public abstract class ExcelReportUtil {
    /**
     * Fills the template's jx: areas with the entries of data and writes the workbook to outputStream.
     */
    public static void exportExcel(InputStream templateStream, OutputStream outputStream,
                                   Map<String, Object> data) throws IOException {
        Context context = new Context();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                context.putVar(entry.getKey(), entry.getValue());
            }
        }
        JxlsHelper.getInstance().processTemplate(templateStream, outputStream, context);
    }
}
