package app.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.albeno.OnValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Extrai os frames de um arquivo de vídeo para os arquivos PNGs individuais.
 */
public class VideoFrameExtractor {
    // Listener para notificação do progresso de um resultado parcial
    private OnValueSelectedListener listener;

    // Outros atributos protegidos
    private int savedCount = 0;

    // Outros atributos públicos
    public String path = "";
    public boolean cancelled = false;
    public int maxFrames = 1000;
    public int targetSize = 8;
    public int minSize = 8;
    public int frameWidth = 8;
    public int frameHeight = 8;

    /**
     * Grava o frame atual como PNG
     * @param bitmap Bitmap do frame atual
     * @param index Índice do frame
     * @return Verdadeiro se gravado com sucesso
     */
    private Boolean saveFrame(Bitmap bitmap, int index) {
        FileOutputStream outputStream = null;
        boolean success = false;

        try {
            File file = new File(this.path + File.separator + index + ".png");
            file.delete();

            // Cria o path, caso ele ainda não exista
            File dir = new File(path);
            //noinspection ResultOfMethodCallIgnored
            if (!dir.exists()) dir.mkdirs();

            outputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw new IOException();
        } catch (Exception ex) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ignored) {}
            }
            return false;
        } catch (Throwable t) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ignored) {}
            }
            throw t;
        }

        // Só há sucesso se o arquivo também for fechado corretamente
        try {
            outputStream.flush();
            outputStream.close();
            success = true;
        } catch (Exception ignored) {}

        return success;
    }

    /**
     * Quantidade de frames gravados.
     * @return Quantidade de frames gravados
     */
    public int getFrameCount() {
        return this.savedCount;
    }

    /**
     * Ajusta o tamanho do frame com base na resolução do vídeo.
     */
    private void scaleFrameSize() {
        // Obtém o maior lado do pixel para redimensionar
        float aspectRatio;
        int longSide = Math.max(this.minSize, this.targetSize);

        // Calcula a proporção do lado
        aspectRatio = ((float) frameWidth) / ((float) frameHeight);

        // Ajusta o tamanho mantendo a relação de aspecto
        if (frameWidth > frameHeight) {
            frameHeight = longSide;
            frameWidth  = (int) (longSide * aspectRatio);
        } else {
            frameWidth  = longSide;
            frameHeight = (int) (longSide / aspectRatio);
        }
    }

    /**
     * Extrai os frames do vídeo para os arquivos PNGs correspondentes.
     * @param filepath Caminho completo do vídeo
     * @return Verdadeiro se ocorreu sucesso na conversão
     */
    @SuppressWarnings({"unused", "UnusedAssignment"})
    public boolean extractFrames(String filepath) {
        MediaMetadataRetriever retriever = null;
        try {
            // Lê as informações do vídeo e inicializa o retriever de frame
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filepath);

            // Lê as informações do vídeo
            String length   = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Obtém o total de frames baseando em 25fps (40k microssegundos)
            long interval = Long.valueOf(length) / 40;
            // Obtém o primeiro frame para definir as proporções do vídeo
            Bitmap firstFrame = retriever.getFrameAtTime();
            frameWidth  = firstFrame.getWidth();
            frameHeight = firstFrame.getHeight();
            // Ajusta o tamanho do frame baseando no tamanho definido
            scaleFrameSize();
            // Loop entre todos os frames do vídeo obtendo o frame
            // em um espaçamento de tempo de 40k (25fps)
            Bitmap image = null;
            // Redefine o total de frames para o máximo configurando
            if (interval >= maxFrames) interval = maxFrames;
            for (long frameTime = 0; frameTime < interval; frameTime++) {
                if (cancelled) return false;
                // Extrai a imagem neste ponto no tempo (time stamp)
                image = retriever.getFrameAtTime(frameTime * 40000, MediaMetadataRetriever.OPTION_CLOSEST);
                image = BitmapUtils.scaleTo(image, frameWidth, frameHeight);
                // Trata a rotação
                if ("90".equals(rotation)) image = BitmapUtils.rotate(image, 1);
                else if ("180".equals(rotation)) image = BitmapUtils.rotate(image, 2);
                else if ("270".equals(rotation)) image = BitmapUtils.rotate(image, 3);
                if (cancelled) return false;
                // Salva a imagem para a próxima etapa do processo
                if (image != null) {
                    Boolean saved = saveFrame(image, savedCount);
                    if (!saved) {
                        // savedCount já contém a quantidade de frames gravados até o momento
                        break;
                    }
                } else {
                    // Nenhum frame obtido: encerra a extração
                    break;
                }
                if (cancelled) return false;
                // Define a porcentagem concluída
                savedCount++;
                int percent = (int) ((savedCount * 100) / interval);
                listener.onValueSelected(percent);
            }

            // Verifica o resultado
            if (this.savedCount == 0) return false;
        } catch (Exception ex) {
            if (this.savedCount == 0) return false;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {}
            }
        }

        return true;
    }

    /**
     * Define o listener para notificações do serviço.
     * @param listener Listener
     */
    public void setListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }
}
