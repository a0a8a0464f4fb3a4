package com.controllers;

import com.velvanex.LieuDto;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Forwards every /lieux request to the Lieu API and returns its answer as received, keeping no
 * data locally. Cross-origin browser calls are allowed only from the given origin.
 */
@RestController
@RequestMapping("/lieux")
@CrossOrigin(origins = "http://localhost:8000")
public class LieuController {

    /**
     * Host and port come from configuration. If either property cannot be resolved, the bean fails
     * to start.
     */
    @Value("${API.LIEU.HOSTNAME}")
    private String hostnameApiLieu;
    @Value("${API.LIEU.PORT}")
    private String portApiLieu;
    /**
     * Built once in init and shared by every route. It is null until then.
     */
    private String urlLieu;
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * instancie les différentes variables d'après le local ou de la production on appel l'api grâce aux variables d'environnement
     */

    @PostConstruct
    public void init() {
        this.urlLieu = "http://" + this.hostnameApiLieu + ":" + this.portApiLieu + "/lieux";
    }

    /**
     * Fonction d'appel de la route de récupération de tous les lieux de la bdd
     *
     * @return List<LieuDto>
     */
    @GetMapping
    public List<LieuDto> getLieu() {
        ResponseEntity<List<LieuDto>> responseEntity = restTemplate.exchange(this.urlLieu,
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<List<LieuDto>>() {
                });
        // RestTemplate's default error handler already throws on 4xx and 5xx. This check therefore
        // rejects the remaining statuses, such as 201 or 204.
        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la récupération des lieux depuis l'API Lieu");
        }

        // This is null when the API answers without a body.
        return responseEntity.getBody();
    }

    /**
     * Fonction d'appel de la route de sauvegarde de lieux de la bdd
     *
     * @return LieuDto
     */

    @PostMapping
    public LieuDto saveLieu(@RequestBody LieuDto lieuDto) {
        ResponseEntity<LieuDto> responseEntity = restTemplate.postForEntity(this.urlLieu,
                lieuDto,
                LieuDto.class);

        // Only a 200 passes here. Any other success status raises.
        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la création d'un nouveau lieu via l'API Lieu");
        }
        return responseEntity.getBody();
    }

    /**
     * Fonction d'appel de la route de récupération d'un lieu par son id
     *
     * @param lieuxId
     * @return LieuDto
     */
    @GetMapping("/{lieuxId}")
    public LieuDto lieuDto(@PathVariable Long lieuxId) {
        // Spring rejects a non-numeric id with 400 before this method runs. For id 42 the target
        // is ".../lieux/42".
        ResponseEntity<LieuDto> responseEntity = restTemplate.exchange(this.urlLieu + "/" + lieuxId,
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<LieuDto>() {
                });

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la récupération des lieux depuis l'API Lieu");
        }

        return responseEntity.getBody();
    }

    /**
     * @param lieuxId
     * @param lieuDto Fonction d'appel de la route de mise à jour d'un lieu de la bdd avec son id
     * @return LieuDto
     */
    @PutMapping("/{lieuxId}")
    public LieuDto updateLieuDto(@PathVariable Long lieuxId,
                                 @RequestBody final LieuDto lieuDto) {
        ResponseEntity<LieuDto> responseEntity = restTemplate.exchange(this.urlLieu + "/" + lieuxId,
                HttpMethod.PUT,
                new HttpEntity<>(lieuDto),
                LieuDto.class);

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la création d'un nouveau lieu via l'API Lieu");
        }
        return responseEntity.getBody();
    }

    /**
     * Fonction d'appel de la route de suppression d'un lieu de la bdd avec son id
     *
     * @param lieuxId
     * @return Boolean renvoie true si la suppression à réussie
     */
    @DeleteMapping("/{lieuxId}")
    public Boolean deleteLieux(@PathVariable Long lieuxId) {
        // The result is whatever Boolean the API sends. A response without a body returns null,
        // not false.
        ResponseEntity<Boolean> responseEntity = restTemplate.exchange(this.urlLieu + "/" + lieuxId,
                HttpMethod.DELETE,
                null,
                Boolean.class);

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la suppression du lieu avec l'ID : " + lieuxId);
        }
        return responseEntity.getBody();
    }
}
