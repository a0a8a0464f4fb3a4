package com.controllers;

import com.velvanex.MembreDto;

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
 * Forwards every /membres request to the Membre API and returns its answer as received.
 * Cross-origin browser calls are allowed only from the given origin.
 */
@RestController
@RequestMapping("/membres")
@CrossOrigin(origins = "http://localhost:8000")
public class MembreController {

    /**
     * One client is created per controller and reused by every route.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Host and port come from configuration. If either property cannot be resolved, the bean fails
     * to start.
     */
    @Value("${API.MEMBRE.HOSTNAME}")
    private String hostnameApiMembre;
    @Value("${API.MEMBRE.PORT}")
    private String portApiMembre;
    /**
     * Built once in init and null until then.
     */
    private String urlMembre;

    /**
     * instancie les différentes variables d'après le local ou de la production on appel l'api grâce aux variables d'environnement
     */

    @PostConstruct
    public void init() {
        this.urlMembre = "http://" + this.hostnameApiMembre + ":" + this.portApiMembre + "/membres/";
    }

    /**
     * Fonction d'appel de la route de récupération de tous les membres de la bdd
     *
     * @return List<MembreDto>
     */

    @GetMapping
    public List<MembreDto> getMembres() {
        ResponseEntity<List<MembreDto>> responseEntity = this.restTemplate.exchange(this.urlMembre,
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<List<MembreDto>>() {
                });

        // RestTemplate's default error handler already throws on 4xx and 5xx, so this only rejects
        // other statuses, such as 204.
        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la récupération des lieux depuis l'API Lieu");
        }

        // This is null when the API answers without a body.
        return responseEntity.getBody();
    }

    /**
     * @param membreDto Fonction d'appel de la route de sauvegarde de membre de la bdd
     * @return MembreDto
     */

    @PostMapping
    public MembreDto saveMembre(@RequestBody final MembreDto membreDto) {
        ResponseEntity<MembreDto> responseEntity = this.restTemplate.postForEntity(this.urlMembre,
                membreDto,
                MembreDto.class);


        // Creation must answer 201 Created. A 200 or any other status raises here.
        if (responseEntity.getStatusCode() != HttpStatus.CREATED) {
            throw new RuntimeException("Erreur lors de la création d'un nouveau lieu via l'API Lieu");
        }
        return responseEntity.getBody();
    }

    /**
     * Fonction d'appel de la route de récupération d'un membre par son id
     *
     * @param membresId
     * @return MembreDto
     */

    @GetMapping("/{membresId}")
    public MembreDto membreDto(@PathVariable Long membresId) {
        // Spring rejects a non-numeric id with 400 before this method runs.
        ResponseEntity<MembreDto> responseEntity = this.restTemplate.exchange(this.urlMembre + membresId,
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<MembreDto>() {
                });

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la récupération des lieux depuis l'API Lieu");
        }

        return responseEntity.getBody();
    }

    /**
     * @param membreDto
     * @param membresId Fonction d'appel de la route de mise à jour d'un membre de la bdd avec son id
     * @return MembreDto
     */

    @PutMapping("/{membresId}")
    public MembreDto updateMembreDto(@RequestBody final MembreDto membreDto,
                                     @PathVariable Long membresId) {
        // The DTO is sent as the PUT body. The id in the path selects the member, not any id
        // inside the DTO.
        ResponseEntity<MembreDto> responseEntity = this.restTemplate.exchange(this.urlMembre + membresId,
                HttpMethod.PUT,
                new HttpEntity<>(membreDto),
                MembreDto.class);

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la création d'un nouveau lieu via l'API Lieu");
        }
        return responseEntity.getBody();
    }

    /**
     * Fonction d'appel de la route de suppression d'un membre de la bdd avec son id
     *
     * @param membresId
     * @return Boolean renvoie true si la suppression à réussie
     */

    @DeleteMapping("/{membresId}")
    public Boolean deleteMembre(@PathVariable Long membresId) {
        // The result is whatever Boolean the API sends. A response without a body returns null,
        // not false.
        ResponseEntity<Boolean> responseEntity = this.restTemplate.exchange(this.urlMembre + membresId,
                HttpMethod.DELETE,
                null,
                Boolean.class);

        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Erreur lors de la suppression du lieu avec l'ID : " + membresId);
        }
        return responseEntity.getBody();
    }
}
