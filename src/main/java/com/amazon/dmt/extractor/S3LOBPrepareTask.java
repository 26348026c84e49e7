package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс содержит логику работы задачи, удаляющей из корзины объекты, перечисленные в файле возобновления,
 * и уменьшающей счётчик lob-файлов.
 *
 */
public class S3LOBPrepareTask extends S3LOBDeletingTask {

    /**
     * Batch size for deletion: names from the resume file are sent to walkFiles ten at a time, so
     * no more than ten names are held between deletions.
     */
    private static final int MAX_COUNT_FILES = 10;

    /**
     * Конструктор класса.
     *
     * @param logWrapper        экземпляр класса, предоставляющего возможность писать логи.
     * @param isSnowball        признак, указывающий на разгрузку на {@code Снежный ком}.
     * @param serviceEndpoint   конечная точка хоста s3.
     * @param signingRegion     регион.
     * @param accessKey         ключ доступа к s3.
     * @param secretKey         секретный ключ доступа s3.
     * @param bucketName        имя bucket.
     * @param bucketFolder      папка в корзине для загружаемых файлов.
     * @param rootFolder        корневая папка файлов.
     * @param folders           перечисление папок и имён файлов, начиная от корня корзины.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     */
    protected S3LOBPrepareTask(LogWrapper logWrapper, boolean isSnowball, String serviceEndpoint, String signingRegion,
                               String accessKey, String secretKey, String bucketName, String bucketFolder,
                               String rootFolder, String[] folders, SubTaskLob subTaskLob) {
        super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey, bucketName, bucketFolder, rootFolder, folders,
                subTaskLob);
    }

    /**
     * Метод создаёт экземпляр выгрузки lob-файлов.
     *
     * @param logWrapper      экземпляр класса, предоставляющего возможность писать логи.
     * @param s3Endpoint данные конечной точки выгрузки.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     * @return экземпляр класса.
     */
    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskLob subTaskLob) {
        return getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskLob);
    }

    /**
     * Метод создаёт экземпляр выгрузки lob-файлов для {@code Снежный ком}.
     *
     * @param logWrapper      экземпляр класса, предоставляющего возможность писать логи.
     * @param s3Endpoint данные конечной точки выгрузки.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     * @return экземпляр класса.
     */
    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskLob subTaskLob) {
        return getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), s3Endpoint.getSnowball().getCredentials(),
                subTaskLob);
    }

    /**
     * Метод создаёт экземпляр класса.
     *
     * @param logWrapper        экземпляр класса, предоставляющего возможность писать логи.
     * @param isSnowball        признак, указывающий на разгрузку на {@code Снежный ком}.
     * @param s3Endpoint       экземпляр класса, содержащего данные выгрузки запускаемой задачи процесса.
     * @param endpointUrl       адрес сервиса выгрузки данных.
     * @param credentials       данные доступа к сервису выгрузки данных.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     * @return экземпляр класса.
     */
    private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint, String endpointUrl,
                                                 Credentials credentials, SubTaskLob subTaskLob) {
        return new S3LOBPrepareTask(logWrapper, isSnowball, endpointUrl, s3Endpoint.getRegion(), credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(), S3Tools.getLOBBucketName(s3Endpoint),
                S3Tools.getLOBBucketFolder(s3Endpoint, subTaskLob.getFolders()), subTaskLob.getRootFolder(), subTaskLob.getFolders(), subTaskLob);
    }

    /**
     * Метод, выполняющий запланированный набор действий.
     *
     * @throws Exception возникшее исключение в работе задачи.
     */
    @Override
    protected void doProcess() throws Exception {
        Path lobPath = getFilesTools().getPathFile();   //root path

        prepareDataLobResume(lobPath);
    }

    /**
     * Deletes the objects named in a/resume.txt, one name per line, and lowers the stored counter
     * by the number actually deleted. When the counter ends at zero, the counter file and its
     * folders are removed.
     */
    private void prepareDataLobResume(Path lobPath) throws Exception {
        Path pathAssistant = lobPath.resolve("a");
        Path resumeFile = pathAssistant.resolve("resume.txt");
        Path counterFile = pathAssistant.resolve("counter.dat");

        // Checked once before any deletion. The counter is updated only if the file already
        // existed, and this method never creates it.
        boolean existCounterFile = Files.exists(counterFile);

        if (Files.exists(resumeFile)) {
            try (BufferedReader bufferedReader = Files.newBufferedReader(resumeFile, StandardCharsets.UTF_8)) {
                List<String> filesNames = new ArrayList<>(MAX_COUNT_FILES);
                String fileName = bufferedReader.readLine();
                while (fileName != null) {
                    filesNames.add(fileName);
                    // Flushes a full batch. For example, 23 names give batches of 10 and 10 here,
                    // and the last 3 are handled after the loop.
                    if (filesNames.size() >= MAX_COUNT_FILES) {
                        long count = walkFiles(lobPath, filesNames.stream().toArray(String[]::new));
                        // A batch that deleted nothing leaves the counter file untouched.
                        if (existCounterFile && count != 0L) {
                            saveCounter(counterFile, count);
                        }
                        filesNames.clear();
                    }

                    fileName = bufferedReader.readLine();
                }

                // Handles the last partial batch, which is smaller than MAX_COUNT_FILES.
                if (!filesNames.isEmpty()) {
                    long count = walkFiles(lobPath, filesNames.stream().toArray(String[]::new));
                    if (existCounterFile && count != 0L) {
                        saveCounter(counterFile, count);
                    }
                    filesNames.clear();
                }
            }
        }

        // The file is read again because saveCounter may have lowered the value. The first line
        // must hold a long, and an empty file makes get(0) throw.
        if (existCounterFile) {
            List<String> counterList = Files.readAllLines(counterFile, StandardCharsets.UTF_8);
            long count = Long.parseLong(counterList.get(0));
            if (count == 0L) {
                Files.delete(counterFile);
                getLogWrapper().writeDebug("Deleted file '%s'", counterFile.toAbsolutePath().toString());
                FileUtils.deleteFolders(counterFile, 2);
            }
        }
    }

    /**
     * Writes the stored count minus the deleted count, floored at zero. For example, a stored 7
     * with 10 deleted gives 0, not -3. The file must already have at least three lines, or set(1)
     * and set(2) throw. Lines after index 2 are kept.
     */
    private void saveCounter(Path counterFile, long count) throws IOException {
        List<String> counterList = Files.readAllLines(counterFile, StandardCharsets.UTF_8);
        long counter = Long.parseLong(counterList.get(0)) - count;
        if (counter < 0) {
            counter = 0;
        }
        // Keeps the in-memory count in step with the value written to the file.
        getSubTaskLob().setCount(counter);
        counterList.set(0, Long.toString(counter));
        counterList.set(1, "LOBPrepareTask");
        counterList.set(2, "LOBPrepareTask");
        Files.write(counterFile, counterList, StandardCharsets.UTF_8);
    }
}
