package com.calvodex.o365.server.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An export writes its provider's rows to a file in the asked format, as a job that completes. */
class ReportExporterTest {

    static File dir;

    @BeforeAll
    static void folder() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:reportexporter;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        dir = Files.createTempDirectory("o365export").toFile();
    }

    static ReportExporter.ExportConfig config(String type, ExportInterface.DataProvider provider) {
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        columns.add(new ReportExporter.ExportColumn("NAME", "Name", 0));
        columns.add(new ReportExporter.ExportColumn("MAIL", "Mail", 1));
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Users", 1L, 1L, true)
                .setExportType(type).setFilePath(dir.getPath(), "users_" + type).addHeaderProperty("Description", "All users");
        config.setExportColumns(columns);
        config.dataProvider = provider;
        return config;
    }

    static void await(ExportJob job) throws InterruptedException {
        for (int i = 0; i < 100 && !job.isCompleted(); i++) {
            Thread.sleep(50);
        }
    }

    static ExportInterface.DataProvider rows() {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                exportConfig.getReportExporter().onNext(new Object[]{"Ann, A", "ann@localhost"});
                exportConfig.getReportExporter().onNext(new Object[]{"Bob", null});
                exportConfig.getReportExporter().onComplete();
            }

            @Override
            public void onException(Exception e) {
            }
        };
    }

    @Test
    void csvXlsxAndPdfFilesHoldTheRows() throws Exception {
        ReportExporter.ExportConfig csv = config("csv", rows());
        csv.export();
        await(csv.exportJob);
        String text = new String(Files.readAllBytes(new File(csv.exportJob.getFilePath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Name,Mail") && text.contains("\"Ann, A\",ann@localhost") && text.contains("Description,All users"), text);
        assertEquals(2, csv.exportJob.getSuccessCount());

        ReportExporter.ExportConfig xlsx = config("XLSX", rows());
        xlsx.export();
        await(xlsx.exportJob);
        try (ZipFile zip = new ZipFile(xlsx.exportJob.getFilePath())) {
            String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sheet.contains("<t>Ann, A</t>") && sheet.contains("<t>Mail</t>"), sheet);
        }

        ReportExporter.ExportConfig pdf = config(".pdf", rows());
        pdf.export();
        await(pdf.exportJob);
        String document = new String(Files.readAllBytes(new File(pdf.exportJob.getFilePath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(document.startsWith("%PDF-1.4") && document.contains("(Ann, A | ann@localhost) Tj") && document.endsWith("%%EOF\n"), document);
    }

    @Test
    void aFailingProviderFailsTheJob() throws Exception {
        ReportExporter.ExportConfig config = config("csv", new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                throw new Exception("o365.export.no_data");
            }

            @Override
            public void onException(Exception e) {
            }
        });
        config.export();
        await(config.exportJob);
        assertTrue(config.exportJob.isHasError());
        assertEquals("[o365.export.no_data]", config.exportJob.readErrors().toString());
    }
}
