/*
 * Stand-in for the camera and its native PTP-IP SDK, which no registry serves: the camera's card,
 * a folder of JPEG (and .MOV/.MP4) files read as they are (card.c).
 */
#ifndef CAMERA_H
#define CAMERA_H

#include <time.h>

enum { KIND_JPEG, KIND_MOV, KIND_MP4 };

struct image {
    char name[256];
    long long size;
    time_t mtime;
    int kind;
    int valid;              /* a JPEG whose frame header (SOF) was found, or a movie */
    int width, height;      /* from the SOF marker */
    int orientation;        /* EXIF orientation tag, 1 when absent */
    long thumb_off;         /* the EXIF thumbnail in the file, -1 when there is none */
    int thumb_len, thumb_width, thumb_height;
};

struct card {
    char dir[4096];
    int count;
    struct image *images;   /* in name order */
};

/* Reads the folder: every .JPG/.JPEG/.MOV/.MP4 file, in name order. Returns the count or -1. */
int card_scan(const char *dir, struct card *card);
void card_free(struct card *card);
/* Full path of a file on the card. */
void card_path(const struct card *card, const char *name, char *path, int size);
/* Reads len bytes at off of image i into buf; returns the bytes read or -1. */
int card_read(const struct card *card, int i, long long off, void *buf, int len);
/* The thumbnail of image i: the EXIF thumbnail, else the whole JPEG when it is small enough to
 * stand for its own thumbnail. Returns 0 and its place in the file, or -1 when there is none. */
int card_thumb(const struct card *card, int i, long *off, int *len, int *width, int *height);

#endif
